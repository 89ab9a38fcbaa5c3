package tasks;

import android.graphics.Color;

import app.proxy.ui.DialogCancelListener;
import app.proxy.ui.ProxyStartThread;
import app.proxy.ui.ProxyWorkerThread;

import callbacks.CallbackRunnable;

import com.jalvator.proxyconnector.MainActivity;
import com.jalvator.proxyconnector.R;

/**
 * Work posted to the UI thread that puts the screen back to idle. Kind 6 runs after the not-live
 * dialog is cancelled, with the DialogCancelListener as host; kind 7 runs after a disconnect, with
 * the ProxyWorkerThread as host.
 */
public final class UiTask implements Runnable {
    public final int kind;
    public final Object host;

    public UiTask(int kind, Object host) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final void run() {
        MainActivity activity;
        switch (this.kind) {
            case 6: {
                DialogCancelListener listener = (DialogCancelListener) this.host;
                activity = ((ProxyStartThread) ((CallbackRunnable) listener.target).target).activity;
                break;
            }
            default: {
                activity = ((ProxyWorkerThread) this.host).activity;
                break;
            }
        }
        activity.statusText.setText(activity.getString(R.string.off));
        activity.connectCard.setCardBackgroundColor(Color.parseColor("#3AE947"));
    }
}
