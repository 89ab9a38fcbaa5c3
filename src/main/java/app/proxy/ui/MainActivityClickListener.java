/*
 * Serves four views, chosen by kind. Kind 0, kind 2 and any other kind copy the help, terms or
 * privacy link text to the clipboard and show a toast. Kind 1 is the connect button. When
 * ProxyConfig reports a connection, it sends the stop action to ProxyService and starts a
 * ProxyWorkerThread of kind 1 to wait for the disconnect. Otherwise it reads and checks the form
 * and hands a Proxy to activity.startProxy. The busy flag, shared with the worker threads, blocks
 * overlapping taps.
 */
package app.proxy.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.jalvator.proxyconnector.MainActivity;
import com.jalvator.proxyconnector.ProxyService;
import com.jalvator.proxyconnector.config.ProxyConfig;
import com.jalvator.proxyconnector.model.Proxy;

final public class MainActivityClickListener implements View.OnClickListener {
    final public int kind;
    final public MainActivity activity;
    public MainActivityClickListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                ((ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Copied Text", activity.helpLink.getText()));
                Toast.makeText(activity, activity.getString(2131755068), Toast.LENGTH_SHORT).show();
                return;
            }
            case 1: {
                // While a start or stop is in flight, further taps do nothing until a worker or
                // callback clears busy.
                if (activity.busy) return;
                if (ProxyConfig.isConnected()) {
                    activity.statusText.setText(activity.getString(2131755205));
                    activity.connectCard.setCardBackgroundColor(Color.parseColor("#3B73F6"));
                    // Busy is set before the stop request, and the ProxyWorkerThread of kind 1
                    // clears it once the disconnect is seen or after five seconds.
                    activity.busy = true;
                    Intent intent = new Intent(activity, ProxyService.class);
                    intent.setAction(ProxyService.STOP_PROXY_SERVICE_ACTION);
                    activity.startService(intent);
                    // Polling happens on its own thread, so the click returns at once and the UI
                    // thread never sleeps.
                    new ProxyWorkerThread(activity, 1).start();
                } else {
                    // The cast assumes every spinner item is a String.
                    String selectedProtocol = (String) activity.protocolSpinner.getSelectedItem();
                    String inputAddress = activity.addressField.getText().toString();
                    String inputPort = activity.portField.getText().toString();
                    String inputUsername = activity.usernameField.getText().toString();
                    String inputPassword = activity.passwordField.getText().toString();
                    // The address is checked first. If both the address and port are empty, only
                    // the address error is shown. A port of ten digits or more, which an int may
                    // not hold, gets the port error.
                    if (TextUtils.isEmpty(inputAddress)) {
                        Toast.makeText(activity, activity.getString(2131755079), Toast.LENGTH_SHORT).show();
                        activity.addressCard.setStrokeColor(Color.parseColor("#FF0000"));
                    } else if (!TextUtils.isEmpty(inputPort) && inputPort.length() < 10 && Integer.parseInt(inputPort) != 0) {
                        final Proxy proxy = new Proxy(selectedProtocol, inputAddress, Integer.parseInt(inputPort), inputUsername, inputPassword);
                        try {
                            // When validCheck throws, the throwable's toString is shown and
                            // nothing starts. Busy is left as it was.
                            proxy.validCheck();
                        } catch (Throwable throwable) {
                            Toast.makeText(activity, throwable.toString(), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        activity.startProxy(proxy);
                    } else {
                        Toast.makeText(activity, activity.getString(2131755193), Toast.LENGTH_SHORT).show();
                        activity.portCard.setStrokeColor(Color.parseColor("#FF0000"));
                    }
                }
                return;
            }
            case 2: {
                ((ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Copied Text", activity.termsLink.getText()));
                Toast.makeText(activity, activity.getString(2131755068), Toast.LENGTH_SHORT).show();
                return;
            }
            default: {
                ((ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Copied Text", activity.privacyLink.getText()));
                Toast.makeText(activity, activity.getString(2131755068), Toast.LENGTH_SHORT).show();
                return;
            }
        }
    }
}
