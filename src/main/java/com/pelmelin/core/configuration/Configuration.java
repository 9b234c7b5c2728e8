package com.pelmelin.core.configuration;

import com.pelmelin.core.events.ReadIDTracker;

/**
 * Settings of the whole flow. With an access key or OAuth token the session is requested from the
 * server at the base URL; without either, a local session is used.
 */
public class Configuration {

    private String baseUrl;
    private String accessKey;
    private String oAuthToken;
    private boolean pinningEnabled = true;
    /**
     * Off by default, so screens and dialogs are marked secure unless the host app enables
     * screenshots.
     */
    private boolean allowScreenshotsEnabled = false;
    private boolean debugEnabled = false;
    private String debugEmailAddress;
    /**
     * When off, no instruction animation is shown, whatever the stored preferences say.
     */
    private boolean showInstructionsEnabled = true;
    /**
     * Dates default to day, month, year order.
     */
    private DateFormat dateFormat = DateFormat.DDMMYY;
    /**
     * The manual input screen strips this separator from typed dates before parsing them, so it
     * may be left out.
     */
    private String dateSeparator = ".";
    private ReadIDTracker readIDTracker;

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getOAuthToken() {
        return oAuthToken;
    }

    public boolean isPinningEnabled() {
        return pinningEnabled;
    }

    /**
     * Same as {@link #isPinningEnabled()}; gives Kotlin callers the {@code pinningEnabled} property.
     */
    public boolean getPinningEnabled() {
        return pinningEnabled;
    }

    public void setPinningEnabled(boolean pinningEnabled) {
        this.pinningEnabled = pinningEnabled;
    }

    /**
     * When false, the ReadID screens and their dialogs are marked secure (no screenshots).
     */
    public boolean getAllowScreenshotsEnabled() {
        return allowScreenshotsEnabled;
    }

    public void setAllowScreenshotsEnabled(boolean allowScreenshotsEnabled) {
        this.allowScreenshotsEnabled = allowScreenshotsEnabled;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public String getDebugEmailAddress() {
        return debugEmailAddress;
    }

    public boolean isShowInstructionsEnabled() {
        return showInstructionsEnabled;
    }

    public DateFormat getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(DateFormat dateFormat) {
        this.dateFormat = dateFormat;
    }

    public String getDateSeparator() {
        return dateSeparator;
    }

    public ReadIDTracker getReadIDTracker() {
        return readIDTracker;
    }
}
