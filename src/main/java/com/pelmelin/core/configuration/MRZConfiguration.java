package com.pelmelin.core.configuration;

/**
 * Settings of the MRZ step. A null MRZConfiguration means the NFC-only flow.
 */
public class MRZConfiguration {

    /**
     * The MRZ result screen is shown unless this is set to NONE.
     */
    private MRZResultMode mrzResultMode = MRZResultMode.FULL;
    private boolean manualInputEnabled = true;

    public MRZResultMode getMRZResultMode() {
        return mrzResultMode;
    }

    public boolean isManualInputEnabled() {
        return manualInputEnabled;
    }
}
