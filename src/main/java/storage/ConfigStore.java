/*
 * Writes only the two switches into ProxyStore's preferences file, under ProxyStore's keys, and
 * leaves the remote values alone.
 */
package storage;

import android.content.Context;

import com.jalvator.proxyconnector.model.Configuration;

/**
 * Saves the two switches where ProxyStore reads them.
 */
public final class ConfigStore {
    public static void save(Context context, Configuration configuration) {
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // a following ProxyStore read sees the new values.
        context.getSharedPreferences(ProxyStore.USER_DATA, Context.MODE_PRIVATE).edit()
                .putBoolean(ProxyStore.AUTO_START, configuration.isAutoStart())
                .putBoolean(ProxyStore.CHECK_LIVE_BEFORE_CONNECTING, configuration.isCheckLiveBeforeConnecting())
                .apply();
    }
}
