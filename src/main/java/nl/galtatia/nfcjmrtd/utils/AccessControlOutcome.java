/*
 * Captures one access control result as a flat, serializable record. The public constructor takes
 * from an AccessControlStatus the verdict and reason code that belong to the given protocol type,
 * and stores them with the reader status. NfcSessionStore keeps these records per attempt in
 * session state and inspects the verdict, reason code and reader status to decide whether a
 * failure occurred.
 */
package nl.galtatia.nfcjmrtd.utils;

import java.io.Serializable;

import nl.galtatia.mrtd.ReaderStatus;
import nl.galtatia.mrtd.model.AccessControlStatus;
import nl.galtatia.mrtd.model.AccessControlType;

/**
 * Class which records an access control outcome during a session
 */
class AccessControlOutcome implements Serializable {
    private final AccessControlType type;
    private final AccessControlStatus.Verdict verdict;
    private final AccessControlStatus.ReasonCode reasonCode;
    private final ReaderStatus readerStatus;

    public ReaderStatus getReaderStatus() {
        return readerStatus;
    }

    public AccessControlStatus.ReasonCode getReasonCode() {
        return reasonCode;
    }

    public AccessControlStatus.Verdict getVerdict() {
        return verdict;
    }

    public AccessControlOutcome(AccessControlType type, AccessControlStatus accessControlStatus, ReaderStatus readerStatus) {
        // Delegating to the private constructor keeps every field final while the two static
        // lookups run before any field is assigned.
        this(type, verdictFor(type, accessControlStatus), reasonCodeFor(type, accessControlStatus), readerStatus
        );
    }

    private AccessControlOutcome(
            AccessControlType type,
            AccessControlStatus.Verdict verdict,
            AccessControlStatus.ReasonCode reasonCode,
            ReaderStatus readerStatus
    ) {
        this.type = type;
        this.verdict = verdict;
        this.reasonCode = reasonCode;
        this.readerStatus = readerStatus;
    }


    /**
     * BAC and BAP share the BAC reason and TA reads the EAC-TA reason. Any other type yields
     * UNKNOWN instead of throwing.
     */
    private static AccessControlStatus.ReasonCode reasonCodeFor(AccessControlType type, AccessControlStatus accessControlStatus) {
        switch (type) {
            case TA:
                return accessControlStatus.getEACTAReason();
            case BAC:
            case BAP:
                return accessControlStatus.getBACReason();
            case PACE:
                return accessControlStatus.getPACEReason();
            default:
                return AccessControlStatus.ReasonCode.UNKNOWN;
        }
    }

    /**
     * Mirrors reasonCodeFor case for case, so the verdict and the reason code always come from the
     * same protocol.
     */
    private static AccessControlStatus.Verdict verdictFor(AccessControlType type, AccessControlStatus accessControlStatus) {
        switch (type) {
            case TA:
                return accessControlStatus.getEACTA();
            case BAC:
            case BAP:
                return accessControlStatus.getBAC();
            case PACE:
                return accessControlStatus.getPACE();
            default:
                return AccessControlStatus.Verdict.UNKNOWN;
        }
    }
}
