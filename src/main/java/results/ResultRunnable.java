/*
 * Applies a worker's result to that worker's MainActivity, switching on kind. It reads and writes
 * the activity's public fields directly, so it must run on the main thread.
 */
package results;

import android.widget.Toast;

import app.proxy.ui.ProxyWorkerThread;

import com.jalvator.proxyconnector.MainActivity;
import com.jalvator.proxyconnector.R;
import com.jalvator.proxyconnector.model.YourIP;

import storage.ProxyStore;

/**
 * A ProxyWorkerThread's result, shown on the UI thread. Kind 1 is the polled YourIP (or null),
 * kind 2 the remote configuration just saved, and kind 3 the auto-start's validCheck error.
 */
public final class ResultRunnable implements Runnable {
    public final ProxyWorkerThread host;
    public final int kind;
    public final Object value;

    public ResultRunnable(ProxyWorkerThread host, int kind, Object value) {
        this.host = host;
        this.kind = kind;
        this.value = value;
    }

    @Override
    public final void run() {
        final MainActivity activity = this.host.activity;
        switch (this.kind) {
            case 1: {
                final YourIP ip = (YourIP) this.value;
                // A failed poll passes null, and a response with no ip leaves getIp null; both
                // show the unknown text.
                if (ip == null || ip.getIp() == null) {
                    activity.hintText.setText(activity.getString(R.string.ip_unknown));
                } else {
                    activity.hintText.setText(activity.getString(R.string.your_ip, ip.getIp()));
                }
                break;
            }
            case 2: {
                // value is not used here; the configuration is read back from preferences, where
                // the worker has already saved it.
                activity.configuration = ProxyStore.getConfiguration(activity);
                activity.advertisementText.setText(activity.configuration.getAdvertisement());
                break;
            }
            // Every kind other than 1 and 2 ends up here, so value must be non-null or toString
            // throws.
            default: {
                Toast.makeText(activity, this.value.toString(), Toast.LENGTH_SHORT).show();
                break;
            }
        }
    }
}
