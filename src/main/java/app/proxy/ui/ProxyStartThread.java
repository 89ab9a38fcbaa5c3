package app.proxy.ui;

import callbacks.CallbackRunnable;

import android.content.Intent;

import com.jalvator.proxyconnector.MainActivity;
import com.jalvator.proxyconnector.ProxyService;
import com.jalvator.proxyconnector.config.ProxyConfig;
import com.jalvator.proxyconnector.model.Proxy;

/**
 * Starts a proxy off the UI thread. If ProxyConfig.isProxyLive accepts the proxy's URL, it sends
 * the start action to ProxyService with the proxy as the "proxy" extra, then polls for a
 * connection once a second for up to five seconds. It then clears busy and posts a
 * ProxyStatusRunnable with the outcome. If the proxy isn't live, it posts CallbackRunnable kind 3
 * and doesn't touch busy itself.
 */
final public class ProxyStartThread extends Thread {
    final public MainActivity activity;
    public final Proxy proxy;
    public ProxyStartThread(final MainActivity activity, final Proxy proxy) {
        super();
        this.activity = activity;
        this.proxy = proxy;
    }

    @Override
    public final void run() {
        super.run();
        if (ProxyConfig.isProxyLive(this.proxy.toUrl())) {
            final Intent intent = new Intent(activity, ProxyService.class);
            intent.setAction(ProxyService.START_PROXY_SERVICE_ACTION);
            intent.putExtra("proxy", this.proxy);
            activity.startService(intent);
            final long startMillis = System.currentTimeMillis();
            // wait up to five seconds for the service to report a connection
            while (!ProxyConfig.isConnected()) {
                // Checks fall at about 0, 1, 2, 3 and 4 seconds. If the check after the fifth
                // sleep still finds no connection, kind 0 is reported.
                if (System.currentTimeMillis() - startMillis >= 5000L) {
                    activity.busy = false;
                    activity.runOnUiThread(new ProxyStatusRunnable(this, 0));
                    return;
                }
                try {
                    Thread.sleep(1000L);
                } catch (final InterruptedException interruptedException) {
                    // An interrupt ends the wait early and falls through to the kind 1 report, as
                    // if the connection had appeared.
                    break;
                }
            }
            activity.busy = false;
            activity.runOnUiThread(new ProxyStatusRunnable(this, 1));
        } else {
            activity.runOnUiThread(new CallbackRunnable(3, this));
        }
    }
}
