/*
 * Sets the activity's status text and connect card colour after a ProxyWorkerThread of kind 0
 * finishes waiting for a connection, reaching the activity through that host thread. Kind 0 shows
 * one resource string on a green card, and any other kind shows another string on a red card.
 */
package app.proxy.ui;

import android.graphics.Color;

import com.jalvator.proxyconnector.MainActivity;

public final class ConnectStatusRunnable implements Runnable {
    public final int kind;
    public final ProxyWorkerThread host;
    public ConnectStatusRunnable(ProxyWorkerThread host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            // ProxyWorkerThread posts kind 0 when five seconds pass without a connection, and kind
            // 1 once the connection appears or its wait is interrupted.
            case 0: {
                final MainActivity activity = this.host.activity;
                activity.statusText.setText(activity.getString(2131755063));
                activity.connectCard.setCardBackgroundColor(Color.parseColor("#3AE947"));
                return;
            }
            default: {
                final MainActivity activity = this.host.activity;
                activity.statusText.setText(activity.getString(2131755203));
                activity.connectCard.setCardBackgroundColor(Color.parseColor("#F63B3B"));
                return;
            }
        }
    }
}
