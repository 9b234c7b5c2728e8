/*
 * Immutable snapshot of one read attempt; instances come only from the static factory of, since
 * the constructor is private.
 */
package nl.galtatia.mrtd.model;

/**
 * One read attempt: the access-control priority and extended-length setting it ran with, and when
 * it started.
 */
public class NFCAttempt {
    private final MRTDConfiguration.AccessControlPriority accessControlPriority;
    /**
     * Boxed, so null is accepted and stored as is.
     */
    private final Boolean extendedLengthEnabled;
    private final Long timestamp;

    private NFCAttempt(MRTDConfiguration.AccessControlPriority accessControlPriority, Boolean extendedLengthEnabled, Long timestamp) {
        this.accessControlPriority = accessControlPriority;
        this.extendedLengthEnabled = extendedLengthEnabled;
        this.timestamp = timestamp;
    }

    /**
     * Passes the three values straight through with no checks; the same arguments give separate
     * objects, as no caching or equals is defined here.
     */
    public static NFCAttempt of(MRTDConfiguration.AccessControlPriority accessControlPriority, Boolean extendedLengthEnabled, Long timestamp) {
        return new NFCAttempt(accessControlPriority, extendedLengthEnabled, timestamp);
    }

    public MRTDConfiguration.AccessControlPriority getAccessControlPriority() {
        return accessControlPriority;
    }

    public Boolean getExtendedLengthEnabled() {
        return extendedLengthEnabled;
    }

    public Long getTimestamp() {
        return timestamp;
    }
}
