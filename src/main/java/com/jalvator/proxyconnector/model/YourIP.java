/*
 * ip has no setter, so only reflection fills it; otherwise it stays null.
 */
package com.jalvator.proxyconnector.model;

/**
 * What the check-IP service returns: {"ip": "..."}.
 */
public class YourIP {
    private String ip;

    public String getIp() {
        return ip;
    }
}
