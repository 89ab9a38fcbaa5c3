/*
 * Checks the rules Proxy.validCheck enforces, that toUrl and ProxyConfig.parseUrl round-trip a
 * proxy unchanged, and what ProxyStore returns when the app's preferences are empty.
 */
package com.jalvator.proxyconnector.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.jalvator.proxyconnector.model.Configuration;
import com.jalvator.proxyconnector.model.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import storage.ProxyStore;

@RunWith(RobolectricTestRunner.class)
public class ProxyRulesTest {
    @Test
    public void validCheckRejectsWhatCantBeUsed() {
        // Ports 1 and 65535 are the accepted bounds; socks4 and https are accepted protocols
        // alongside socks5 and http.
        new Proxy("socks4", "proxy.example", 1, "", "").validCheck();
        new Proxy("https", "proxy.example", 65535, "", "").validCheck();
        // An unknown or null protocol, an empty address, and ports 0 and 65536 each fail with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new Proxy("ftp", "proxy.example", 21, "", "").validCheck());
        assertThrows(IllegalArgumentException.class, () -> new Proxy(null, "proxy.example", 80, "", "").validCheck());
        assertThrows(IllegalArgumentException.class, () -> new Proxy("http", "", 80, "", "").validCheck());
        assertThrows(IllegalArgumentException.class, () -> new Proxy("http", "proxy.example", 0, "", "").validCheck());
        assertThrows(IllegalArgumentException.class, () -> new Proxy("http", "proxy.example", 65536, "", "").validCheck());
    }

    @Test
    public void urlRoundTripKeepsEveryField() {
        // Both credentials hold characters with a meaning in URLs (':', '@', '/', '%', '+',
        // space), so they come back unchanged only if toUrl encodes them and parseUrl decodes
        // them.
        Proxy proxy = ProxyConfig.parseUrl(new Proxy("socks5", "proxy.example", 1080, "us:er@x", "p@ss w/ord%+").toUrl());
        assertEquals("socks5", proxy.getProtocol());
        assertEquals("proxy.example", proxy.getAddress());
        assertEquals(1080, proxy.getPort());
        assertEquals("us:er@x", proxy.getUsername());
        assertEquals("p@ss w/ord%+", proxy.getPassword());

        // Empty credentials give no user-info part, and parsing a URL without one gives an empty
        // username, not null.
        assertEquals("http://proxy.example:8080", new Proxy("http", "proxy.example", 8080, "", "").toUrl());
        assertEquals("", ProxyConfig.parseUrl("http://proxy.example:8080").getUsername());
    }

    @Test
    public void storeDefaultsWhenNothingIsSaved() {
        // A fresh Robolectric application starts with empty preferences.
        Context context = RuntimeEnvironment.getApplication();
        Proxy proxy = ProxyStore.getProxy(context);
        assertEquals("http", proxy.getProtocol());
        assertEquals("", proxy.getAddress());
        // Port 0 fails validCheck, so the default proxy can't be used until one is saved.
        assertEquals(0, proxy.getPort());
        Configuration configuration = ProxyStore.getConfiguration(context);
        assertFalse(configuration.isAutoStart());
        assertFalse(configuration.isCheckLiveBeforeConnecting());
        // The default check-IP URL is an https one.
        assertTrue(configuration.getCheckIpUrl().startsWith("https://"));
    }
}
