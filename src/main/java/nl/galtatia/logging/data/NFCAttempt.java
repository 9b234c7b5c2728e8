package nl.galtatia.logging.data;

/**
 * One read attempt: the access-control priority used, whether extended length was on, and when.
 */
public class NFCAttempt {
    private String accessControlPriority;
    private Boolean extendedLengthEnabled;
    private Long timestamp;

    /**
     * Arguments by position: a priority name, a flag and a time. Both wrappers may be null and are
     * then left out by default.
     */
    public static NFCAttempt of(String accessControlPriority, Boolean extendedLengthEnabled, Long timestamp) {
        final NFCAttempt attempt = new NFCAttempt();
        attempt.accessControlPriority = accessControlPriority;
        attempt.extendedLengthEnabled = extendedLengthEnabled;
        attempt.timestamp = timestamp;
        return attempt;
    }
}
