/*
 * Mutable pair of the integrator's requested extended-length and access-control options, kept
 * apart from MRTDConfiguration so the request and the settings actually used can both be reported.
 * Both start null.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;

/**
 * The preferences the integrator asked for, as opposed to the settings chosen for the read.
 */
public class MRTDConfigurationPreferences implements Serializable {
    /**
     * AUTO or DISABLED, or null when no preference was set.
     */
    private ExtendedLengthAPDUPreference extendedLengthAPDUPreference;
    private AccessControlPreference accessControlPreference;

    public ExtendedLengthAPDUPreference getExtendedLengthAPDUPreference() {
        return extendedLengthAPDUPreference;
    }

    public void setExtendedLengthAPDUPreference(ExtendedLengthAPDUPreference extendedLengthAPDUPreference) {
        this.extendedLengthAPDUPreference = extendedLengthAPDUPreference;
    }

    public AccessControlPreference getAccessControlPreference() {
        return accessControlPreference;
    }

    public void setAccessControlPreference(AccessControlPreference accessControlPreference) {
        this.accessControlPreference = accessControlPreference;
    }
}
