/*
 * Callback contract notifying listeners when the proxy connection starts or stops.
 */
package com.jalvator.proxyconnector;

import androidx.annotation.Keep;

@Keep
public interface IProxyChangedCallback {
    void onStatusChanged(boolean isStart);
}
