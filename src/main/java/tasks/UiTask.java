/*
 * Resets the screen by running a status runnable with kind 0 inline, since this task already runs
 * on the UI thread. Kind chooses which runnable and how host is cast.
 */
package tasks;

import app.proxy.ui.ConnectStatusRunnable;
import app.proxy.ui.DialogCancelListener;
import app.proxy.ui.ProxyStartThread;
import app.proxy.ui.ProxyStatusRunnable;
import app.proxy.ui.ProxyWorkerThread;

import callbacks.CallbackRunnable;

/**
 * Work posted to the UI thread that puts the screen back to idle, as the status runnables' kind 0
 * does. Kind 6 runs after the not-live dialog is cancelled, with the DialogCancelListener as host;
 * kind 7 runs after a disconnect, with the ProxyWorkerThread as host.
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
        switch (this.kind) {
            case 6: {
                // Goes from host to the listener's CallbackRunnable to the ProxyStartThread that
                // showed the dialog.
                final CallbackRunnable callback = (CallbackRunnable) ((DialogCancelListener) this.host).target;
                new ProxyStatusRunnable((ProxyStartThread) callback.target, 0).run();
                break;
            }
            // Any kind other than 6 comes here, and host must then be a ProxyWorkerThread or the
            // cast throws.
            default: {
                new ConnectStatusRunnable((ProxyWorkerThread) this.host, 0).run();
                break;
            }
        }
    }
}
