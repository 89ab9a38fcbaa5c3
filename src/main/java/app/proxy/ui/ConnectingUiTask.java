package app.proxy.ui;

import android.graphics.Color;

import com.jalvator.proxyconnector.MainActivity;

/**
 * Work posted to the UI thread. Kind 0 shows the connecting status and sets busy so
 * further connect taps are ignored. Any other kind refreshes the whole UI.
 */
final public class ConnectingUiTask implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public ConnectingUiTask(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                activity.statusText.setText(2131755065);
                activity.connectCard.setCardBackgroundColor(Color.parseColor("#3B73F6"));
                activity.busy = true;
                break;
            }
            default: {
                activity.refreshUi();
                break;
            }
        }
    }
}
