/*
 * Robolectric tests that drive MainActivity through its public fields, against a local stub HTTP
 * server that serves the configuration and the IP check. The app requests ProxyService by intent.
 * The tests act as the host: they take the started-service intent and run the service themselves,
 * then pump the main looper until the activity's busy flag clears. Preferences under user_data set
 * each test's starting state. Teardown stops any tunnel and clears the configuration property,
 * because ProxyConfig's state is static and would otherwise carry into the next test.
 */
package com.jalvator.proxyconnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.widget.TextView;

import app.proxy.ui.ProxyWorkerThread;

import com.jalvator.proxyconnector.config.ProxyConfig;
import com.jalvator.proxyconnector.model.Proxy;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Loopback as text; used to build URLs, and also the address showsThePublicIp expects the
     * stub's /ip to report.
     */
    private static final String LOOPBACK = InetAddress.getLoopbackAddress().getHostAddress();
    /**
     * Shared by all tests. Contexts added by one test stay registered for later tests.
     */
    private static HttpServer server;

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;

    @BeforeClass
    public static void startServer() throws IOException {
        // Port 0 makes the OS choose a free port; serverUrl reads that port back.
        server = StubServer.start(0, Paths.get("stubs/server/config.json"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    static String serverUrl(String path) {
        return "http://" + LOOPBACK + ":" + server.getAddress().getPort() + path;
    }

    static SharedPreferences userData(Context context) {
        return context.getSharedPreferences("user_data", Context.MODE_PRIVATE);
    }

    /**
     * Gives up after about 10 seconds by failing the assertion.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // Pumps the main looper before each check so runnables posted by worker threads are
            // applied.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Sleeping between checks gives background threads time to progress.
            Thread.sleep(50);
        }
    }

    static Intent startIntent(Context context, Proxy proxy) {
        // The same intent the app sends: the start action plus the Proxy parcel under "proxy".
        return new Intent(context, ProxyService.class).setAction(ProxyService.START_PROXY_SERVICE_ACTION).putExtra("proxy", proxy);
    }

    /** Does the host's part: runs the service the app asked for. */
    static void runService(Intent intent) {
        // Creates the service and delivers the intent with no flags and start id 1.
        Robolectric.buildService(ProxyService.class, intent).create().startCommand(0, 1);
    }

    @Before
    public void pointIpCheckHere() {
        // Runs before each launch so the activity's IP poll reaches the stub; commit writes
        // synchronously, so the value is stored before the test begins.
        userData(app).edit().putString("check_ip_url", serverUrl("/ip")).commit();
    }

    @After
    public void close() {
        // The static tunnel state outlives the activity, so it is stopped here even when a test
        // failed partway.
        ProxyConfig.doStopConnection();
        System.clearProperty(ProxyConfig.CONFIGURATION_URL_PROPERTY);
        if (controller != null) {
            controller.get().finish();
            controller.pause().stop().destroy();
        }
    }

    private MainActivity launch() {
        // setup runs create, start, resume and visible, so click handlers and worker threads are
        // live.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private MainActivity launchAndConnectTo(String address, int port) {
        MainActivity activity = launch();
        activity.addressField.setText(address);
        activity.portField.setText(String.valueOf(port));
        // The protocol spinner keeps its saved or default value.
        activity.connectCard.performClick();
        return activity;
    }

    private static String status(MainActivity activity) {
        return activity.statusText.getText().toString();
    }

    @Test
    public void opensWithTheSavedProxyAndSwitches() {
        // Only check_live_before_connecting is set, so auto_start reads its default of false.
        userData(app).edit().putString("protocol", "socks5").putString("address", "proxy.example").putInt("port", 1080)
                .putString("username", "user").putString("password", "secret")
                .putBoolean("check_live_before_connecting", true).commit();

        MainActivity activity = launch();

        assertEquals("socks5", activity.protocolSpinner.getSelectedItem());
        assertEquals("proxy.example", activity.addressField.getText().toString());
        assertEquals("1080", activity.portField.getText().toString());
        assertEquals("user", activity.usernameField.getText().toString());
        assertEquals("secret", activity.passwordField.getText().toString());
        assertTrue(activity.checkLiveSwitch.isChecked());
        assertFalse(activity.autoStartSwitch.isChecked());
        assertEquals(activity.getString(R.string.off), status(activity));
    }

    @Test
    public void connectWithoutLiveCheckBuildsTheTunnel() throws Exception {
        // A null prepare result means VPN consent is already granted, so no consent activity is
        // launched.
        ShadowVpnService.setPrepareResult(null);
        MainActivity activity = launchAndConnectTo("proxy.example", 8080);
        // The status changes on the click itself, before any service runs.
        assertEquals(activity.getString(R.string.connecting), status(activity));

        // getNextStartedService removes the intent from the queue, so later checks do not see it
        // again.
        runService(shadowOf(app).getNextStartedService());
        waitFor(() -> !activity.busy);

        assertTrue(ProxyConfig.isConnected());
        assertEquals(activity.getString(R.string.on), status(activity));
        // Connecting saves the entered proxy fields to preferences.
        assertEquals("proxy.example", userData(app).getString("address", null));
        assertEquals(8080, userData(app).getInt("port", 0));
    }

    @Test
    public void liveCheckStopsAtADeadProxyAndStartsALiveOne() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        int closedPort;
        // Binding and then closing gives a port with almost certainly no listener, so the live
        // check's connect is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        userData(app).edit().putBoolean("check_live_before_connecting", true).commit();
        MainActivity activity = launchAndConnectTo(LOOPBACK, closedPort);

        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The cancel button calls dialog.cancel, which runs the listener chain that clears busy
        // and resets the status.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.busy);
        assertEquals(activity.getString(R.string.off), status(activity));
        // No service was requested for the dead proxy.
        assertNull(shadowOf(app).getNextStartedService());

        // The listener stays open until the start intent appears, so the probe's connect succeeds;
        // a backlog of 1 is enough because the probe closes at once.
        try (ServerSocket live = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            activity.portField.setText(String.valueOf(live.getLocalPort()));
            activity.connectCard.performClick();
            // peek leaves the intent queued for the runService call below.
            waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        }
        runService(shadowOf(app).getNextStartedService());
        waitFor(() -> !activity.busy);
        assertEquals(activity.getString(R.string.on), status(activity));
    }

    @Test
    public void inputChecksStartNothing() {
        MainActivity activity = launch();
        activity.connectCard.performClick();
        // Checks run in order: address first, then port; each failure stops at its own toast.
        assertEquals(activity.getString(R.string.address_empty), ShadowToast.getTextOfLatestToast());

        activity.addressField.setText("proxy.example");
        activity.connectCard.performClick();
        assertEquals(activity.getString(R.string.port_empty), ShadowToast.getTextOfLatestToast());

        activity.portField.setText("70000");
        activity.connectCard.performClick();
        // 70000 parses as an int but fails validCheck, and its message is shown.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("from 1 to 65535"));

        // A number beyond int range is treated like an empty port.
        activity.portField.setText("99999999999");
        activity.connectCard.performClick();
        assertEquals(activity.getString(R.string.port_empty), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void disconnectShowsStoppingThenOff() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        MainActivity activity = launch();
        // Reaches the connected state by running the service directly, with no click.
        runService(startIntent(app, new Proxy("http", "proxy.example", 8080, "", "")));
        // Asserted without pumping the looper, so the status is set synchronously while the
        // service starts.
        assertEquals(activity.getString(R.string.on), status(activity));

        // A click while connected disconnects.
        activity.connectCard.performClick();
        assertEquals(activity.getString(R.string.stopping), status(activity));
        runService(shadowOf(app).getNextStartedService());
        waitFor(() -> !activity.busy);

        assertFalse(ProxyConfig.isConnected());
        assertEquals(activity.getString(R.string.off), status(activity));
    }

    @Test
    public void connectGoesOnAfterVpnConsent() {
        MainActivity activity = launchAndConnectTo("proxy.example", 8080);
        // With the default prepare result, the activity first asks for VPN consent and starts no
        // service.
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        assertNull(shadowOf(app).peekNextStartedService());

        ShadowVpnService.setPrepareResult(null);
        // Returning RESULT_OK resumes the connect and sends the start intent.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);

        Proxy proxy = shadowOf(app).getNextStartedService().getParcelableExtra("proxy");
        assertEquals("proxy.example", proxy.getAddress());
    }

    @Test
    public void focusColoursTheFieldsCard() {
        MainActivity activity = launch();
        activity.portField.requestFocus();
        // Focus on the port field gives its card the accent stroke; when focus moves away, the
        // stroke returns to grey.
        assertEquals(Color.parseColor("#2280F4"), activity.portCard.getStrokeColor());
        activity.addressField.requestFocus();
        assertEquals(Color.parseColor("#979797"), activity.portCard.getStrokeColor());
    }

    @Test
    public void eachLinkCopiesItsOwnText() {
        MainActivity activity = launch();
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        // Each link must copy its own displayed text, so all three are checked against the
        // clipboard.
        for (TextView link : new TextView[] {activity.helpLink, activity.privacyLink, activity.termsLink}) {
            link.performClick();
            assertEquals(link.getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        }
    }

    @Test
    public void switchesAreSavedAndComeBack() {
        MainActivity activity = launch();
        activity.autoStartSwitch.setChecked(true);
        activity.checkLiveSwitch.setChecked(true);
        // close() tears down the first activity, so the second launch reads the switches from
        // preferences, not from memory.
        close();

        activity = launch();
        assertTrue(activity.autoStartSwitch.isChecked());
        assertTrue(activity.checkLiveSwitch.isChecked());
    }

    @Test
    public void showsThePublicIp() throws Exception {
        MainActivity activity = launch();
        String expected = activity.getString(R.string.your_ip, LOOPBACK);
        // The poll runs on a background thread, so the test waits instead of asserting once.
        waitFor(() -> expected.equals(activity.hintText.getText().toString()));
    }

    @Test
    public void ipPollOfARecreatedActivityEnds() throws Exception {
        MainActivity old = launch();
        // recreate replaces the activity; the kind-2 worker bound to the old instance must exit
        // instead of polling on.
        controller.recreate();
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread instanceof ProxyWorkerThread
                && ((ProxyWorkerThread) thread).kind == 2 && ((ProxyWorkerThread) thread).activity == old));
    }

    @Test
    public void aRemoteConfigurationThatDoesNotParseChangesNothing() {
        // An empty 200 body and a non-JSON body, both of which must fail to parse.
        server.createContext("/empty", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.createContext("/text", exchange -> {
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("text".getBytes());
            exchange.close();
        });
        MainActivity activity = launch();
        for (String path : new String[] {"/empty", "/text"}) {
            System.setProperty(ProxyConfig.CONFIGURATION_URL_PROPERTY, serverUrl(path));
            // Runs the kind-3 configuration fetch synchronously on the test thread.
            new ProxyWorkerThread(activity, 3).run();
        }
        // An unchanged check_ip_url shows that nothing was saved.
        assertEquals(serverUrl("/ip"), userData(app).getString("check_ip_url", null));
    }

    @Test
    public void savesTheRemoteConfigurationAndShowsItsAdvertisement() throws Exception {
        // Set before launch, because the fetch starts with the activity.
        System.setProperty(ProxyConfig.CONFIGURATION_URL_PROPERTY, serverUrl("/config.json"));
        MainActivity activity = launch();

        waitFor(() -> activity.advertisementText.getText().length() > 0);
        assertEquals("Configuration served by the local stub server.", activity.advertisementText.getText().toString());
        // The stored version and check URL come from the stub's configuration.
        assertEquals(2, userData(app).getInt("current_version", 0));
        assertEquals(serverUrl("/ip"), activity.configuration.getCheckIpUrl());
    }

    @Test
    public void autoStartStartsAValidSavedProxy() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        // A valid saved socks5 proxy with auto_start on, so launching alone should request the
        // service.
        userData(app).edit().putBoolean("auto_start", true).putString("protocol", "socks5")
                .putString("address", "proxy.example").putInt("port", 1080).commit();
        MainActivity activity = launch();

        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        runService(shadowOf(app).getNextStartedService());
        waitFor(() -> !activity.busy);
        assertEquals(activity.getString(R.string.on), status(activity));
    }

    @Test
    public void autoStartToastsAnInvalidSavedProxy() throws Exception {
        // The port is saved but the address is left empty, so validCheck's empty-address message
        // is toasted.
        userData(app).edit().putBoolean("auto_start", true).putInt("port", 1080).commit();
        launch();

        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("address"));
        // No service is requested for the invalid proxy.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
