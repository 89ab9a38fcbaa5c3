/*
 * A mutable holder: the three remote values are fixed at construction, while the two switches have
 * setters so the screen can change them before ConfigStore saves them.
 */
package com.jalvator.proxyconnector.model;

/**
 * The remote configuration (parsed from JSON by field name) and the two switches.
 */
public class Configuration {
    private int currentVersion;
    private String checkIpUrl;
    private String advertisement;
    /**
     * ProxyStore reads it as false when nothing is saved; when true, launching the activity starts
     * the saved proxy without a tap.
     */
    private boolean autoStart;
    private boolean checkLiveBeforeConnecting;

    /**
     * ProxyStore builds one from preferences on every read, so changes made through the setters
     * last only after ConfigStore.save.
     */
    public Configuration(int currentVersion, String checkIpUrl, String advertisement, boolean autoStart, boolean checkLiveBeforeConnecting) {
        this.currentVersion = currentVersion;
        this.checkIpUrl = checkIpUrl;
        this.advertisement = advertisement;
        this.autoStart = autoStart;
        this.checkLiveBeforeConnecting = checkLiveBeforeConnecting;
    }

    public int getCurrentVersion() {
        return currentVersion;
    }

    public String getCheckIpUrl() {
        return checkIpUrl;
    }

    public String getAdvertisement() {
        return advertisement;
    }

    public boolean isAutoStart() {
        return autoStart;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public boolean isCheckLiveBeforeConnecting() {
        return checkLiveBeforeConnecting;
    }

    public void setCheckLiveBeforeConnecting(boolean checkLiveBeforeConnecting) {
        this.checkLiveBeforeConnecting = checkLiveBeforeConnecting;
    }
}
