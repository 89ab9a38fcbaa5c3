/*
 * VPN service that builds and tears down the proxy tunnel through ProxyConfig. onStartCommand
 * dispatches on the start and stop actions. A start saves the proxy to the user_data preferences
 * and hands its URL with a fresh VpnService.Builder to ProxyConfig. A stop ends the connection and
 * the service. On Android O and above the service puts itself in the foreground as soon as it is
 * created.
 */
package com.jalvator.proxyconnector;

import storage.ProxyStore;

import compat.NotificationHelper;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Build;

import androidx.annotation.Keep;

import com.jalvator.proxyconnector.config.ProxyConfig;
import com.jalvator.proxyconnector.model.Proxy;

import java.util.Objects;

/**
 * ProxyConnector's VpnService.
 */
@Keep
public class ProxyService extends VpnService {
    public static final String START_PROXY_SERVICE_ACTION = "com.jalvator.proxyconnector.START_PROXY";
    public static final String STOP_PROXY_SERVICE_ACTION = "com.jalvator.proxyconnector.STOP_PROXY";

    @Override
    @SuppressLint("ForegroundServiceType")
    public void onCreate() {
        super.onCreate();

        // Promoting in onCreate covers every command sent with startForegroundService, including
        // the stop command. Below O no channel or notification is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationHelper.initialize();

            NotificationChannel channel = NotificationHelper.createChannel(getPackageName(), getString(R.string.app_name));
            NotificationManager manager = getSystemService(NotificationManager.class);
            Objects.requireNonNull(manager).createNotificationChannel(channel);

            Notification.Builder builder = NotificationHelper.createBuilder(this, getPackageName())
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("VPN Connection.")
                    .setSmallIcon(R.drawable.notice_icon);

            Intent  intent = new Intent(ProxyService.this, MainActivity.class);
            // Tapping the notification opens MainActivity; the pending intent is created immutable
            // with FLAG_IMMUTABLE.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingIntent);

            startForeground(1, builder.build());
        }
    }

    @Override
    public void onDestroy() {
        // The connection is stopped before the service is torn down, so it ends together with the
        // service.
        ProxyConfig.doStopConnection();

        super.onDestroy();
    }

    @Override
    public void onRevoke() {
        // Runs when the system revokes this VPN, for example when another VPN is prepared; the
        // connection is stopped before the default handling.
        ProxyConfig.doStopConnection();

        super.onRevoke();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent: the proxy saved at the last start is built again
        String action = intent != null ? intent.getAction() : START_PROXY_SERVICE_ACTION;
        if (START_PROXY_SERVICE_ACTION.equals(action)){
            Proxy proxy = intent != null ? intent.getParcelableExtra("proxy") : ProxyStore.getProxy(this);
            if (proxy != null) {
                // The proxy fields are written with apply, which commits asynchronously, before
                // the connection is built.
                SharedPreferences userData = getSharedPreferences("user_data", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = userData.edit();
                editor.putString("protocol", proxy.getProtocol());
                editor.putString("address", proxy.getAddress());
                editor.putInt("port", proxy.getPort());
                editor.putString("username", proxy.getUsername());
                editor.putString("password", proxy.getPassword());
                editor.apply();

                ProxyConfig.doBuildConnection(this, new Builder(), proxy.toUrl());
                // START_STICKY asks the system to restart the service after it is killed, which
                // leads to the null-intent branch above.
                return START_STICKY;
            }
        } else if (STOP_PROXY_SERVICE_ACTION.equals(action)){
            ProxyConfig.doStopConnection();

            // stopForeground(true) also removes the notification before the service stops itself.
            stopForeground(true);
            stopSelf();
        }

        // Unknown actions and a start without a proxy both end here, so the system does not
        // restart the service for them.
        return START_NOT_STICKY;
    }
}
