package com.jalvator.proxyconnector;

import annotations.KeepMarker;

@KeepMarker
public interface IProxyChangedCallback {
    void onStatusChanged(boolean isStart);
}
