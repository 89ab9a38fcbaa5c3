/*
 * Sends the app's connect, check and stop actions as ordered broadcasts and reads the JSON the
 * receiver leaves as result data, then sends a boot broadcast over saved settings to check that
 * auto start launches the service. Connecting, running the service and the connected flag go
 * through helpers shared with MainActivityTest and through ProxyConfig, whose connection state is
 * static and so must be cleared after every test.
 */
package com.jalvator.proxyconnector;

import static com.jalvator.proxyconnector.MainActivityTest.runService;
import static com.jalvator.proxyconnector.MainActivityTest.startIntent;
import static com.jalvator.proxyconnector.MainActivityTest.userData;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.jalvator.proxyconnector.config.ProxyConfig;
import com.jalvator.proxyconnector.model.Proxy;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class ProxyReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Without this, a test that ran the service would leave ProxyConfig connected, and the next
     * connect test would get "already connected".
     */
    @After
    public void disconnect() {
        ProxyConfig.doStopConnection();
    }

    /**
     * The final receiver runs after every other receiver and copies the result data they set;
     * idling the main looper delivers the broadcast before parsing, and the one-slot array lets
     * the anonymous class store into it.
     */
    private JSONObject send(Intent intent) throws Exception {
        String[] result = new String[1];
        app.sendOrderedBroadcast(intent.setPackage(app.getPackageName()), null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result[0] = getResultData();
            }
        }, null, 0, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        return new JSONObject(result[0]);
    }

    private static Intent connect(String address) {
        return new Intent("com.jalvator.proxyconnector.CONNECT_PROXY").putExtra("protocol", "socks5")
                .putExtra("address", address).putExtra("port", 1080);
    }

    @Test
    public void connectStartsTheServiceOrSaysWhyNot() throws Exception {
        // Until setPrepareResult(null), the shadow reports that VPN consent is still needed, so
        // the receiver refuses with "not authorized".
        JSONObject result = send(connect("proxy.example"));
        assertFalse(result.getBoolean("status"));
        assertTrue(result.getString("message").contains("not authorized"));

        ShadowVpnService.setPrepareResult(null);
        // With consent given, an empty address is still refused and no service is started.
        result = send(connect(""));
        assertFalse(result.getBoolean("status"));
        assertEquals("The proxy address is empty", result.getString("message"));

        // A valid connect only starts the service; the proxy travels as a Parcelable extra, and
        // nothing is connected yet.
        assertTrue(send(connect("proxy.example")).getBoolean("status"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ProxyService.START_PROXY_SERVICE_ACTION, started.getAction());
        assertEquals("proxy.example", started.<Proxy>getParcelableExtra("proxy").getAddress());

        // Running the started intent makes ProxyConfig connected, so a second connect is refused.
        runService(started);
        result = send(connect("proxy.example"));
        assertFalse(result.getBoolean("status"));
        assertTrue(result.getString("message").contains("already connected"));
    }

    @Test
    public void stopAndCheck() throws Exception {
        Intent check = new Intent("com.jalvator.proxyconnector.CHECK_PROXY_CONNECTED");
        // Before any service has run, the check reports false.
        assertFalse(send(check).getBoolean("status"));
        ShadowVpnService.setPrepareResult(null);
        runService(startIntent(app, new Proxy("http", "proxy.example", 8080, "", "")));
        assertTrue(send(check).getBoolean("status"));

        // Stop answers true at once and passes the stop on to the service as a start with the stop
        // action.
        assertTrue(send(new Intent(ProxyService.STOP_PROXY_SERVICE_ACTION)).getBoolean("status"));
        assertEquals(ProxyService.STOP_PROXY_SERVICE_ACTION, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void bootStartsTheSavedProxyWhenAutoStartIsOn() {
        ShadowVpnService.setPrepareResult(null);
        // The boot path reads auto_start and the saved proxy from user data; commit writes them
        // before the broadcast.
        userData(app).edit().putBoolean("auto_start", true).putString("protocol", "socks5")
                .putString("address", "proxy.example").putInt("port", 1080).commit();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();

        Proxy proxy = shadowOf(app).getNextStartedService().getParcelableExtra("proxy");
        assertEquals("proxy.example", proxy.getAddress());
    }
}
