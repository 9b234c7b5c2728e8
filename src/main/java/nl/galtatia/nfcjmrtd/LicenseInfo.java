package nl.galtatia.nfcjmrtd;

/**
 * Licence data checked by {@link MRTDManager} before every read: after this date (yyyy-MM-dd)
 * reads are refused.
 */
public final class LicenseInfo {
    /**
     * Keep this in yyyy-MM-dd form, as the class comment states.
     */
    public static final String expiryDate = "2026-08-01";
}
