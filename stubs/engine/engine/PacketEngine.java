package engine;

/**
 * Stand-in for the native packet engine that forwards the tunnel's packets to the proxy (as
 * tun2socks does), which this build can't have. It holds the tunnel's descriptor and the proxy
 * URL while it runs and forwards nothing.
 */
public final class PacketEngine {
    private static int descriptor = -1;
    private static String proxyUrl;

    public static synchronized void start(int tunDescriptor, String url) {
        descriptor = tunDescriptor;
        proxyUrl = url;
    }

    public static synchronized void stop() {
        descriptor = -1;
        proxyUrl = null;
    }
}
