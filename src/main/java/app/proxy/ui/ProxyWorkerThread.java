/*
 * Runs one of five background jobs for the activity, picked by kind. Kinds 0 and 1 poll
 * ProxyConfig.isConnected once a second for up to five seconds, waiting for a connection or a
 * disconnect, then clear busy and post the status. Kind 2 polls the public IP until the activity
 * ends. Kind 3 fetches, stores and posts the remote configuration. Any other kind starts the saved
 * proxy when auto start is on and no connection exists. Results reach views only through
 * runOnUiThread, because Android views must be changed on the main thread.
 */
package app.proxy.ui;

import tasks.UiTask;

import results.ResultRunnable;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.google.gson.Gson;
import com.jalvator.proxyconnector.MainActivity;
import com.jalvator.proxyconnector.config.ProxyConfig;
import com.jalvator.proxyconnector.model.Configuration;
import com.jalvator.proxyconnector.model.YourIP;

final public class ProxyWorkerThread extends Thread {
    public final int kind;
    final public MainActivity activity;
    public ProxyWorkerThread(final MainActivity activity, final int kind) {
        super();
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                super.run();
                final long startMillis = System.currentTimeMillis();
                // wait up to five seconds for the proxy to connect
                while (true) {
                    if (ProxyConfig.isConnected()) {
                        break;
                    }
                    // Both exits clear busy before posting, so the connect button works again
                    // whether or not the connection appeared.
                    if (System.currentTimeMillis() - startMillis >= 5000L) {
                        activity.busy = false;
                        activity.runOnUiThread(new ConnectStatusRunnable(this, 0));
                        return;
                    }
                    try {
                        Thread.sleep(1000L);
                    } catch (final InterruptedException interruptedException) {
                        // An interrupt leaves the loop and reports kind 1, the same as a seen
                        // connection.
                        break;
                    }
                }
                activity.busy = false;
                activity.runOnUiThread(new ConnectStatusRunnable(this, 1));
                return;
            }
            case 1: {
                super.run();
                final long startMillis = System.currentTimeMillis();
                // wait up to five seconds for the proxy to disconnect
                while (true) {
                    if (!ProxyConfig.isConnected()) {
                        break;
                    }
                    // The proxy is still connected after five seconds, so the red status is shown
                    // again, as ConnectStatusRunnable does for kind 1.
                    if (System.currentTimeMillis() - startMillis >= 5000L) {
                        activity.busy = false;
                        activity.runOnUiThread(() -> {
                            activity.statusText.setText(activity.getString(2131755203));
                            activity.connectCard.setCardBackgroundColor(Color.parseColor("#F63B3B"));
                        });
                        return;
                    }
                    try {
                        Thread.sleep(1000L);
                    } catch (final InterruptedException interruptedException) {
                        break;
                    }
                }
                activity.busy = false;
                // UiTask 7 is posted after the disconnect is seen or after an interrupt.
                activity.runOnUiThread(new UiTask(7, this));
                return;
            }
            case 2: {
                super.run();
                // poll the public IP once a second until the activity finishes or is destroyed
                while (true) {
                    // This check is the only exit from the loop. An interrupt during the sleep
                    // below is ignored and polling continues. A recreated activity is destroyed
                    // without finishing, and its new instance starts its own poll.
                    if (activity.isFinishing() || activity.isDestroyed()) {
                        return;
                    }
                    // This network fetch runs on this thread once a second. Gson returns null for
                    // a null string, and a parse error is caught here, so ResultRunnable kind 1
                    // can receive a null result.
                    final String yourIP = ProxyConfig.getYourIP(activity.configuration.getCheckIpUrl());
                    YourIP ip;
                    try {
                        ip = activity.gson.fromJson(yourIP, YourIP.class);
                    } catch (final Throwable t) {
                        ip = null;
                    }
                    activity.runOnUiThread(new ResultRunnable(this, 1, ip));
                    try {
                        Thread.sleep(1000L);
                    } catch (final InterruptedException interruptedException) {}
                }
            }
            // Reached only by kind 3. The kind 2 loop above exits solely by return, so it never
            // falls into this case.
            case 3: {
                super.run();
                final String configuration = ProxyConfig.getConfiguration();
                // A null response, or one that doesn't parse to a configuration, saves nothing and
                // posts nothing, so the values stored earlier stay in place.
                if (configuration != null) {
                    final Configuration parsedConfiguration;
                    try {
                        parsedConfiguration = new Gson().fromJson(configuration, Configuration.class);
                    } catch (final Throwable t) {
                        return;
                    }
                    if (parsedConfiguration == null) return;
                    // Only these three fields are saved under "user_data". apply updates the
                    // in-memory preferences at once and writes to disk in the background.
                    final SharedPreferences.Editor edit = activity.getSharedPreferences("user_data", Context.MODE_PRIVATE).edit();
                    edit.putInt("current_version", parsedConfiguration.getCurrentVersion());
                    edit.putString("check_ip_url", parsedConfiguration.getCheckIpUrl());
                    edit.putString("advertisement", parsedConfiguration.getAdvertisement());
                    edit.apply();
                    // ResultRunnable kind 2 receives the parsed configuration only after it has
                    // been saved.
                    activity.runOnUiThread(new ResultRunnable(this, 2, parsedConfiguration));
                }
                return;
            }
            default: {
                super.run();
                // The flag is read from the activity's shared configuration, the same object that
                // SettingsCheckListener kind 0 updates.
                if (activity.configuration.isAutoStart()) {
                    if (!ProxyConfig.isConnected()) {
                        try {
                            activity.currentProxy.validCheck();
                        } catch (final Throwable t) {
                            // A failed check posts the throwable to ResultRunnable kind 3 and
                            // starts nothing.
                            activity.runOnUiThread(new ResultRunnable(this, 3, t));
                            return;
                        }
                        activity.startProxy(activity.currentProxy);
                    }
                }
            }
        }
    }
}
