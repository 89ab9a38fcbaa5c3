/*
 * Holds one process-wide VPN tunnel descriptor, guarded by the class lock, plus listeners that are
 * told of each start and stop. doBuildConnection fills in the builder from the parsed proxy URL,
 * establishes the interface, passes its file descriptor to PacketEngine and records the
 * descriptor; doStopConnection undoes those steps. The other calls are blocking network probes: a
 * TCP connect to the proxy and HTTP GETs for the public IP and the remote configuration. Each
 * probe is bounded by a 3-second timeout and returns false or null on failure.
 */
package com.jalvator.proxyconnector.config;

import android.net.ProxyInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.jalvator.proxyconnector.IProxyChangedCallback;
import com.jalvator.proxyconnector.R;
import com.jalvator.proxyconnector.model.Proxy;

import engine.PacketEngine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The connection state, the VPN interface and the network calls of the app.
 */
public final class ProxyConfig {
    /** The system property that holds the remote configuration's URL. */
    public static final String CONFIGURATION_URL_PROPERTY = "proxyconnector.configuration.url";

    /**
     * The probe uses it as the connect timeout; GETs use it as both connect and read timeout.
     */
    private static final int TIMEOUT_MILLIS = 3000;

    /**
     * Copy-on-write, so notifyCallbacks can iterate while other threads add or remove listeners; a
     * callback added twice is notified twice.
     */
    private static final List<IProxyChangedCallback> callbacks = new CopyOnWriteArrayList<>();

    /**
     * Non-null only while a tunnel is up.
     */
    private static ParcelFileDescriptor tunnel;

    public static void addProxyChangedCallback(IProxyChangedCallback callback) {
        callbacks.add(callback);
    }

    public static void removeProxyChangedCallback(IProxyChangedCallback callback) {
        callbacks.remove(callback);
    }

    public static synchronized boolean isConnected() {
        return tunnel != null;
    }

    public static void doBuildConnection(VpnService service, VpnService.Builder builder, String url) {
        Proxy proxy = parseUrl(url);
        builder.setSession(service.getString(R.string.app_name))
                .addAddress("10.0.0.2", 32)
                .addRoute("0.0.0.0", 0)
                .addDnsServer("8.8.8.8");
        // Only http and https set a system HTTP proxy; for the socks protocols the full URL still
        // goes to PacketEngine.
        if (proxy.getProtocol().startsWith("http")) {
            builder.setHttpProxy(ProxyInfo.buildDirectProxy(proxy.getAddress(), proxy.getPort()));
        }
        synchronized (ProxyConfig.class) {
            ParcelFileDescriptor descriptor = builder.establish();
            // establish returns null when the app has no VPN permission; then nothing starts, the
            // field stays unset and no callback fires.
            if (descriptor == null) {
                return;
            }
            // The engine starts before tunnel is set, so isConnected reports true only once the
            // engine is running.
            PacketEngine.start(descriptor.getFd(), url);
            tunnel = descriptor;
        }
        // Listeners are called outside the lock.
        notifyCallbacks(true);
    }

    public static void doStopConnection() {
        synchronized (ProxyConfig.class) {
            // Stopping with no tunnel does nothing and notifies nobody, so repeated stops have no
            // effect.
            if (tunnel == null) {
                return;
            }
            PacketEngine.stop();
            try {
                // A failure to close is ignored; the field is cleared either way.
                tunnel.close();
            } catch (IOException ignored) {
            }
            tunnel = null;
        }
        notifyCallbacks(false);
    }

    public static boolean isProxyLive(String url) {
        Proxy proxy = parseUrl(url);
        try (Socket socket = new Socket()) {
            // Liveness means only a TCP connect within 3 seconds; nothing is sent, and
            // try-with-resources closes the socket.
            socket.connect(new InetSocketAddress(proxy.getAddress(), proxy.getPort()), TIMEOUT_MILLIS);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static String getYourIP(String checkIpUrl) {
        return get(checkIpUrl);
    }

    public static String getConfiguration() {
        // With the property unset, no request is made.
        String url = System.getProperty(CONFIGURATION_URL_PROPERTY);
        return url == null ? null : get(url);
    }

    private static void notifyCallbacks(boolean isStart) {
        for (IProxyChangedCallback callback : callbacks) {
            callback.onStatusChanged(isStart);
        }
    }

    /**
     * The body of a successful GET, or null.
     */
    private static String get(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Any status other than 200 gives null, including other 2xx codes.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Reads in 4 KB chunks until end of stream; an empty 200 body gives "", not null.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                return body.toString(StandardCharsets.UTF_8.name());
            }
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Parses protocol://[username:password@]address:port, as Proxy.toUrl writes it.
     */
    static Proxy parseUrl(String url) {
        int schemeEnd = url.indexOf("://");
        String rest = url.substring(schemeEnd + 3);
        // Splitting at the last '@' keeps any raw '@' inside the credentials.
        int at = rest.lastIndexOf('@');
        String username = "";
        String password = "";
        if (at >= 0) {
            String credentials = rest.substring(0, at);
            int colon = credentials.indexOf(':');
            // If the credentials have no ':', colon is -1 and substring throws.
            username = decode(credentials.substring(0, colon));
            password = decode(credentials.substring(colon + 1));
            rest = rest.substring(at + 1);
        }
        // The port is whatever follows the last colon; a missing or non-numeric port throws
        // NumberFormatException.
        int colon = rest.lastIndexOf(':');
        return new Proxy(url.substring(0, schemeEnd), rest.substring(0, colon),
                Integer.parseInt(rest.substring(colon + 1)), username, password);
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every JVM supports UTF-8, so this branch does not run in practice.
            throw new IllegalStateException(e);
        }
    }
}
