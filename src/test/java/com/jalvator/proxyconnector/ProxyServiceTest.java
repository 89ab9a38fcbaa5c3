/*
 * Drives ProxyService through Robolectric's controller from create through a start with a proxy, a
 * stop, and a restart with a null intent, checking ProxyConfig's static connected flag and what
 * the service saved to user data.
 */
package com.jalvator.proxyconnector;

import static com.jalvator.proxyconnector.MainActivityTest.startIntent;
import static com.jalvator.proxyconnector.MainActivityTest.userData;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import com.jalvator.proxyconnector.config.ProxyConfig;
import com.jalvator.proxyconnector.model.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ProxyServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startSavesAndConnectsAndStopDisconnects() {
        ServiceController<ProxyService> service = Robolectric.buildService(ProxyService.class,
                startIntent(app, new Proxy("socks5", "proxy.example", 1080, "user", "secret"))).create();
        // Creating the service alone already puts it in the foreground, on a channel whose ID is
        // the package name.
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(app.getPackageName(), notification.getChannelId());

        // The start command both connects and saves the proxy, password included, which the
        // restart below relies on.
        service.startCommand(0, 1);
        assertTrue(ProxyConfig.isConnected());
        assertEquals("secret", userData(app).getString("password", null));

        // The same service instance gets the stop intent with a new start ID, disconnects and
        // stops itself.
        service.withIntent(new Intent(app, ProxyService.class).setAction(ProxyService.STOP_PROXY_SERVICE_ACTION)).startCommand(0, 2);
        assertFalse(ProxyConfig.isConnected());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // a sticky restart builds the saved proxy again
        Robolectric.buildService(ProxyService.class).create().get().onStartCommand(null, 0, 3);
        assertTrue(ProxyConfig.isConnected());
        // Clears the static connection so it does not leak into other tests.
        ProxyConfig.doStopConnection();
    }
}
