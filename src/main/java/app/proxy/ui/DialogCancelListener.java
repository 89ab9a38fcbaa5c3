/*
 * Handles dialog cancellation in two ways chosen by kind. Kind 0 expects target to be a
 * CallbackRunnable wrapping a ProxyStartThread, clears that activity's busy flag so connect taps
 * work again, and posts UiTask 6 to the UI thread. Any other kind expects target to be a
 * DialogFragment and passes the cancel on to it.
 */
package app.proxy.ui;

import tasks.UiTask;

import callbacks.CallbackRunnable;

import android.app.Dialog;
import android.content.DialogInterface;

import androidx.fragment.app.DialogFragment;

import com.jalvator.proxyconnector.MainActivity;

final public class DialogCancelListener implements DialogInterface.OnCancelListener {
    public final int kind;
    public final Object target;
    public DialogCancelListener(final int kind, final Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    final public void onCancel(final DialogInterface dialogInterface) {
        switch (this.kind) {
            case 0: {
                // Both casts throw ClassCastException if target is not a CallbackRunnable whose
                // own target is a ProxyStartThread.
                final ProxyStartThread proxyStartThread = (ProxyStartThread) ((CallbackRunnable)this.target).target;
                final MainActivity activity = proxyStartThread.activity;
                // Busy is cleared here on the calling thread before the UI work is queued.
                activity.busy = false;
                activity.runOnUiThread(new UiTask(6, this));
                break;
            }
            default: {
                final DialogFragment fragment = (DialogFragment) this.target;
                final Dialog dialog = fragment.getDialog();
                // The dialog can be null, so the fragment is notified only when a dialog exists.
                if (dialog != null) {
                    fragment.onCancel(dialog);
                    break;
                }
                break;
            }
        }
    }
}
