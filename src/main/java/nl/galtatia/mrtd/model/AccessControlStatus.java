/*
 * Immutable record of how access control went for one read. BAC, PACE and EAC-TA each get a
 * verdict and reason pair. It also holds the PACEInfo in use and the kinds of credential that were
 * used. All fields are final and set once by the constructor. The presence checks all go through
 * the static isPresent, which treats only the three PRESENT_* verdicts as present.
 */
package nl.galtatia.mrtd.model;

import java.util.List;

import org.jmrtd.lds.PACEInfo;

/**
 * Outcome of access control (BAC or BAP, PACE, EAC-TA) for one read. Built by
 * {@code nl.galtatia.mrtd.AccessControlStatusBuilder}.
 */
public class AccessControlStatus {
    /**
     * NOT_PRESENT and UNKNOWN both make isPresent return false, so an undetermined verdict reads
     * as absent.
     */
    public enum Verdict {
        NOT_PRESENT,
        PRESENT_NOT_PERFORMED,
        PRESENT_FAILED,
        PRESENT_SUCCEEDED,
        UNKNOWN
    }

    public enum ReasonCode {
        SUCCEEDED,
        NOT_SUPPORTED,
        PRESENCE_DETECTED,
        UNEXPECTED_EXCEPTION_FAILURE,
        INSUFFICIENT_CREDENTIALS,
        USING_ALTERNATIVE_CONTROL,
        UNKNOWN
    }

    /** The kind of credential an access key was derived from. */
    public enum AccessCredentialType {
        MRZ,
        CAN,
        PIN,
        PUK
    }

    private final Verdict bac;
    private final ReasonCode bacReason;
    private final Verdict pace;
    private final ReasonCode paceReason;
    private final PACEInfo paceInfo;
    private final Verdict eacTA;
    private final ReasonCode eacTAReason;
    /**
     * The final field fixes the reference, not the list contents; the list is kept as passed.
     */
    private final List<AccessCredentialType> credentialTypesUsed;

    public AccessControlStatus(Verdict bac, ReasonCode bacReason, Verdict pace, ReasonCode paceReason, PACEInfo paceInfo,
                               Verdict eacTA, ReasonCode eacTAReason, List<AccessCredentialType> credentialTypesUsed) {
        this.bac = bac;
        this.bacReason = bacReason;
        this.pace = pace;
        this.paceReason = paceReason;
        this.paceInfo = paceInfo;
        this.eacTA = eacTA;
        this.eacTAReason = eacTAReason;
        this.credentialTypesUsed = credentialTypesUsed;
    }

    public Verdict getBAC() {
        return bac;
    }

    public ReasonCode getBACReason() {
        return bacReason;
    }

    public Verdict getPACE() {
        return pace;
    }

    public ReasonCode getPACEReason() {
        return paceReason;
    }

    public PACEInfo getPACEInfo() {
        return paceInfo;
    }

    public Verdict getEACTA() {
        return eacTA;
    }

    public ReasonCode getEACTAReason() {
        return eacTAReason;
    }

    public List<AccessCredentialType> getCredentialTypesUsed() {
        return credentialTypesUsed;
    }

    public boolean isBACPresent() {
        return isPresent(bac);
    }

    public boolean isPACEPresent() {
        return isPresent(pace);
    }

    /**
     * Only PRESENT_SUCCEEDED counts, so PRESENT_FAILED gives false here while isPACEPresent still
     * returns true.
     */
    public boolean isPACESucceeded() {
        return pace == Verdict.PRESENT_SUCCEEDED;
    }

    /** True for every PRESENT_* verdict. */
    public static boolean isPresent(Verdict verdict) {
        return verdict == Verdict.PRESENT_NOT_PERFORMED || verdict == Verdict.PRESENT_FAILED || verdict == Verdict.PRESENT_SUCCEEDED;
    }

    @Override
    public String toString() {
        // The PACEInfo is left out; only the three verdict and reason pairs and the credential
        // list are printed.
        return "AccessControlStatus[BAC=" + bac + "/" + bacReason + ", PACE=" + pace + "/" + paceReason
                + ", EACTA=" + eacTA + "/" + eacTAReason + ", credentials=" + credentialTypesUsed + "]";
    }
}
