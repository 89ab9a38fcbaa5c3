/*
 * Dispatches on kind; only kind 3 does anything, and any other kind runs as a no-op.
 */
package callbacks;

import android.app.AlertDialog;

import app.proxy.ui.DialogCancelListener;
import app.proxy.ui.ProxyStartThread;

import com.jalvator.proxyconnector.R;

/**
 * Work posted to the UI thread. Kind 3, with a ProxyStartThread as target, tells that the proxy
 * does not answer; however the dialog is left, it is cancelled, which clears the busy flag.
 */
public final class CallbackRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public CallbackRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 3: {
                // The dialog is shown on the ProxyStartThread's activity. The cancel button calls
                // cancel() so the cancel listener runs, and this runnable is given to the listener
                // so the listener can reach the thread.
                new AlertDialog.Builder(((ProxyStartThread) this.target).activity)
                        .setMessage(R.string.proxy_not_live)
                        .setOnCancelListener(new DialogCancelListener(0, this))
                        .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.cancel())
                        .show();
                break;
            }
        }
    }
}
