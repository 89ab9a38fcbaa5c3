/*
 * Broadcast entry point that lets callers connect, stop or query the proxy, and that restarts it
 * after boot. Each command action is handled by one switch case. The answer is written back as the
 * broadcast result: code 200 with a JSON body built by updateResult, or 400 if that body cannot be
 * built. Starting and stopping are both delegated to ProxyService through a start intent. Boot
 * events reuse the proxy and configuration stored in ProxyStore.
 */
package com.jalvator.proxyconnector;

import storage.ProxyStore;

import compat.NotificationHelper;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;

import androidx.annotation.Keep;

import com.jalvator.proxyconnector.config.ProxyConfig;
import com.jalvator.proxyconnector.model.Configuration;
import com.jalvator.proxyconnector.model.Proxy;

import java.util.Objects;

import org.json.JSONObject;

@Keep
public class ProxyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        // An intent without an action makes requireNonNull throw a NullPointerException. An
        // unknown action matches no case, and no result is set.
        switch (Objects.requireNonNull(intent.getAction())) {
            case "com.jalvator.proxyconnector.CONNECT_PROXY": {
                // The connect is refused rather than asking for consent, so consent must already
                // have been granted, for example through MainActivity.
                Intent vpnIntent = VpnService.prepare(context);
                if (vpnIntent != null) {
                    updateResult(false, "Start proxy error! VPN connection not authorized!");

                    return;
                }

                if (ProxyConfig.isConnected()) {
                    updateResult(false, "Start proxy error! Proxy already connected!");

                    return;
                }

                String protocol = intent.getStringExtra("protocol");
                String address = intent.getStringExtra("address");
                // A missing port extra defaults to 0, which is left for validCheck to judge.
                int port = intent.getIntExtra("port", 0);
                String username = intent.getStringExtra("username");
                String password = intent.getStringExtra("password");

                Proxy proxy = new Proxy(protocol, address, port, username, password);

                try {
                    // Any failure from validCheck is reported with its own message as a false
                    // status, and no service is started.
                    proxy.validCheck();
                } catch (Throwable e) {
                    updateResult(false, e.getMessage());

                    return;
                }

                Intent proxyIntent = new Intent(context, ProxyService.class);
                proxyIntent.setAction(ProxyService.START_PROXY_SERVICE_ACTION);
                proxyIntent.putExtra("proxy", proxy);

                // From Android O on, the start goes through the foreground path; ProxyService
                // calls startForeground in its onCreate to meet that requirement.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationHelper.startForegroundService(context, proxyIntent);
                } else {
                    context.startService(proxyIntent);
                }

                // Success here only means the start intent was sent; the connection itself is
                // built later by the service.
                updateResult(true, "Start proxy successfully.");

                return;
            }

            case "com.jalvator.proxyconnector.STOP_PROXY": {
                Intent proxyIntent = new Intent(context, ProxyService.class);
                proxyIntent.setAction(ProxyService.STOP_PROXY_SERVICE_ACTION);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Even a stop is sent on the foreground path on O and above, relying on the
                    // service's onCreate to promote itself before it handles the command.
                    NotificationHelper.startForegroundService(context, proxyIntent);
                } else {
                    context.startService(proxyIntent);
                }

                updateResult(true, "Stop proxy successfully.");

                return;
            }

            case "com.jalvator.proxyconnector.CHECK_PROXY_CONNECTED": {
                // The answer carries only the status, for example {"status":true} when connected,
                // with no message key.
                updateResult(ProxyConfig.isConnected(), null);

                return;
            }

            case Intent.ACTION_BOOT_COMPLETED:
            case Intent.ACTION_LOCKED_BOOT_COMPLETED:
            case "android.intent.action.BOOT":
            case "android.intent.action.PRE_BOOT_COMPLETED":
            case "android.intent.action.QUICKBOOT_POWERON": {
                // After boot, the proxy is started only when the service is not already running,
                // VPN consent exists, auto start is on and the stored proxy passes validCheck. Any
                // miss returns quietly without setting a result.
                if (!isServiceRunning(context, ProxyService.class)) {
                    Intent vpnIntent = VpnService.prepare(context);
                    if (vpnIntent != null) {
                        return;
                    }

                    Configuration config = ProxyStore.getConfiguration(context);
                    if (config.isAutoStart()) {
                        Proxy proxy = ProxyStore.getProxy(context);

                        try {
                            proxy.validCheck();
                        } catch (Throwable e) {
                            return;
                        }

                        Intent proxyIntent = new Intent(context, ProxyService.class);
                        proxyIntent.setAction(ProxyService.START_PROXY_SERVICE_ACTION);
                        proxyIntent.putExtra("proxy", proxy);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            NotificationHelper.startForegroundService(context, proxyIntent);
                        } else {
                            context.startService(proxyIntent);
                        }
                    }
                }

                return;
            }
        }
    }

    /**
     * Builds the result data as JSON; for example, updateResult(false, "x") gives
     * {"status":false,"message":"x"} under code 200. A null message omits the key, and any
     * exception while building switches to code 400 with plain text.
     */
    private void updateResult(boolean status, String message) {
        try {
            JSONObject result = new JSONObject();
            result.put("status", status);
            if (message != null) {
                result.put("message", message);
            }

            setResult(200, result.toString(), null);
        } catch(Throwable ignored) {
            setResult(400, "Unknown error!", null);
        }
    }

    /**
     * Scans the running services reported by ActivityManager and compares each class name with the
     * fully qualified name of serviceClass. Integer.MAX_VALUE asks for the list without a size
     * cap.
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }

        return false;
    }
}
