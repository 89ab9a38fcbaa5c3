/*
 * Builds a new Proxy or Configuration from preferences on every call, with defaults for missing
 * keys. The key constants are package-visible so that ConfigStore writes the same names.
 */
package storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalvator.proxyconnector.model.Configuration;
import com.jalvator.proxyconnector.model.Proxy;

/**
 * Reads the saved proxy and configuration from the "user_data" preferences.
 */
public final class ProxyStore {
    static final String USER_DATA = "user_data";
    static final String AUTO_START = "auto_start";
    static final String CHECK_LIVE_BEFORE_CONNECTING = "check_live_before_connecting";
    static final String DEFAULT_CHECK_IP_URL = "https://api.ipify.org?format=json";

    public static Proxy getProxy(Context context) {
        SharedPreferences userData = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE);
        // With nothing saved, this gives http, an empty address and port 0, which validCheck
        // rejects.
        return new Proxy(userData.getString("protocol", "http"), userData.getString("address", ""),
                userData.getInt("port", 0), userData.getString("username", ""), userData.getString("password", ""));
    }

    public static Configuration getConfiguration(Context context) {
        SharedPreferences userData = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE);
        // The defaults are version 0, DEFAULT_CHECK_IP_URL, an empty advertisement and both
        // switches off.
        return new Configuration(userData.getInt("current_version", 0),
                userData.getString("check_ip_url", DEFAULT_CHECK_IP_URL), userData.getString("advertisement", ""),
                userData.getBoolean(AUTO_START, false), userData.getBoolean(CHECK_LIVE_BEFORE_CONNECTING, false));
    }
}
