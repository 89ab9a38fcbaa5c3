package vpn;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Stand-in for the VPN device under Robolectric, for the tests and the start command. Robolectric
 * lacks InetAddress.parseNumericAddress, which the String forms of addAddress, addRoute and
 * addDnsServer use, and its establish() returns null. This shadow hands the String forms to the
 * InetAddress ones and establishes a pipe as the tunnel's descriptor.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    @RealObject
    private VpnService.Builder realBuilder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return realBuilder.addAddress(parse(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return realBuilder.addRoute(parse(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return realBuilder.addDnsServer(parse(address));
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        // Reads see end of stream, since the write end is closed, unlike Android, which returns
        // the TUN interface.
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        pipe[1].close();
        return pipe[0];
    }

    private static InetAddress parse(String address) {
        try {
            // Also resolves host names, unlike Android, which takes only numeric addresses.
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException(address, e);
        }
    }
}
