package nl.galtatia.mrtd;

/**
 * State of a read. The reason is held on the constant itself: {@link #withReason} sets it and
 * returns the same constant, so states still compare with {@code ==}.
 */
public enum ReaderStatus {
    INIT, READING, FAILED_CAN_CONTINUE, FAILED_FATAL;

    public enum ReasonCode {
        FINE, UNKNOWN, COULD_NOT_READ_SOD, TAG_LOST, ACCESS_DENIED, COULD_NOT_SELECT_AID
    }

    /**
     * Held per constant, not per read, so every read that reaches a state sees the reason set
     * last. Volatile so other threads see the latest value.
     */
    private volatile ReasonCode reason = ReasonCode.FINE;

    public ReaderStatus withReason(ReasonCode reason) {
        this.reason = reason;
        return this;
    }

    public ReasonCode getReason() {
        return reason;
    }

    public boolean shouldStopReading() {
        return this == FAILED_FATAL;
    }

    /** A cancelled read stops: every state moves to FAILED_FATAL. */
    public static ReaderStatus nextStateAfterCancel(ReaderStatus status) {
        // An already fatal status is returned untouched, so its earlier reason is kept.
        return status == FAILED_FATAL ? status : FAILED_FATAL.withReason(ReasonCode.UNKNOWN);
    }

    /** A recoverable failure moves INIT and READING to FAILED_CAN_CONTINUE; failed states stay. */
    public static ReaderStatus nextStateAfterNonFatalException(ReaderStatus status) {
        return status == INIT || status == READING ? FAILED_CAN_CONTINUE : status;
    }
}
