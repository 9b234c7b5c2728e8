/*
 * Gathers the outcome of each access-control protocol on a document chip (BAC, PACE and EAC
 * terminal authentication) as a verdict plus reason code, together with the access key in use and
 * the PACE info and result. Callers record results as protocols finish and can query verdicts in
 * between to choose the next step. At the end build() turns the verdicts and the key into an
 * AccessControlStatus, including which kind of credential was actually used.
 */
package nl.galtatia.mrtd;

import java.util.ArrayList;
import java.util.List;

import nl.galtatia.mrtd.model.AccessControlStatus;
import nl.galtatia.mrtd.model.AccessControlStatus.AccessCredentialType;
import nl.galtatia.mrtd.model.AccessControlStatus.ReasonCode;
import nl.galtatia.mrtd.model.AccessControlStatus.Verdict;

import org.jmrtd.AccessKeySpec;
import org.jmrtd.PACEKeySpec;
import org.jmrtd.PassportService;
import org.jmrtd.lds.PACEInfo;
import org.jmrtd.protocol.BACResult;
import org.jmrtd.protocol.EACTAResult;
import org.jmrtd.protocol.PACEResult;

/**
 * Collects access-control results during a read. Every {@code with*} call replaces the earlier
 * result of that protocol; {@link #build()} takes a snapshot. Of the protocol results only the
 * PACE result is kept (terminal authentication needs it); BAC and EAC-TA results are not read.
 */
public class AccessControlStatusBuilder {
    /**
     * Set by withAccessKey, withBAC and withPACE alike, so the last of these calls wins, even when
     * it passes null.
     */
    private AccessKeySpec accessKey;
    /**
     * All verdicts start as UNKNOWN, so before any with* call every is*Succeeded check is false
     * and build() lists no credential.
     */
    private Verdict bac = Verdict.UNKNOWN;
    private ReasonCode bacReason = ReasonCode.UNKNOWN;
    private Verdict pace = Verdict.UNKNOWN;
    private ReasonCode paceReason = ReasonCode.UNKNOWN;
    private PACEInfo paceInfo;
    /**
     * Only returned by getPACEResult; build() does not pass it on.
     */
    private PACEResult paceResult;
    private Verdict eacTA = Verdict.UNKNOWN;
    private ReasonCode eacTAReason = ReasonCode.UNKNOWN;

    public AccessControlStatusBuilder withAccessKey(AccessKeySpec accessKey) {
        this.accessKey = accessKey;
        return this;
    }

    public AccessControlStatusBuilder withBAC(Verdict verdict, ReasonCode reason, AccessKeySpec accessKey, BACResult result) {
        this.bac = verdict;
        this.bacReason = reason;
        this.accessKey = accessKey;
        return this;
    }

    public AccessControlStatusBuilder withPACE(Verdict verdict, ReasonCode reason, AccessKeySpec accessKey, PACEInfo paceInfo, PACEResult result) {
        this.pace = verdict;
        this.paceReason = reason;
        this.accessKey = accessKey;
        this.paceInfo = paceInfo;
        this.paceResult = result;
        return this;
    }

    /**
     * Unlike withBAC and withPACE, this leaves the access key as it was.
     */
    public AccessControlStatusBuilder withEACTA(Verdict verdict, ReasonCode reason, EACTAResult result) {
        this.eacTA = verdict;
        this.eacTAReason = reason;
        return this;
    }

    public Verdict getBAC() {
        return bac;
    }

    public Verdict getPACE() {
        return pace;
    }

    public Verdict getEACTA() {
        return eacTA;
    }

    public PACEResult getPACEResult() {
        return paceResult;
    }

    public boolean isBACSucceeded() {
        return bac == Verdict.PRESENT_SUCCEEDED;
    }

    /**
     * Presence is decided by AccessControlStatus, whereas the succeeded checks need exactly
     * PRESENT_SUCCEEDED.
     */
    public boolean isPACEPresent() {
        return AccessControlStatus.isPresent(pace);
    }

    public boolean isPACESucceeded() {
        return pace == Verdict.PRESENT_SUCCEEDED;
    }

    public boolean isEACTAPresent() {
        return AccessControlStatus.isPresent(eacTA);
    }

    public AccessControlStatus build() {
        // The access key counts as used when BAC/BAP or PACE was actually run with it.
        List<AccessCredentialType> used = new ArrayList<>(1);
        // The list holds at most one entry. For example, a CAN key with PACE PRESENT_FAILED and
        // BAC UNKNOWN gives [CAN]; a key set only through withAccessKey, with both verdicts
        // UNKNOWN, gives an empty list.
        if (accessKey != null && (wasRun(bac) || wasRun(pace))) {
            used.add(credentialTypeOf(accessKey));
        }
        return new AccessControlStatus(bac, bacReason, pace, paceReason, paceInfo, eacTA, eacTAReason, used);
    }

    /**
     * Any other verdict, such as UNKNOWN, counts as not run.
     */
    private static boolean wasRun(Verdict verdict) {
        return verdict == Verdict.PRESENT_SUCCEEDED || verdict == Verdict.PRESENT_FAILED;
    }

    /** BAC and BAP keys, and PACE keys with reference 1, come from the MRZ. */
    private static AccessCredentialType credentialTypeOf(AccessKeySpec key) {
        // A BAC key is not a PACEKeySpec and gives MRZ; a PACE key with the CAN reference gives
        // CAN, and an unrecognised reference falls back to MRZ.
        if (key instanceof PACEKeySpec) {
            switch (((PACEKeySpec) key).getKeyReference()) {
                case PassportService.CAN_PACE_KEY_REFERENCE:
                    return AccessCredentialType.CAN;
                case PassportService.PIN_PACE_KEY_REFERENCE:
                    return AccessCredentialType.PIN;
                case PassportService.PUK_PACE_KEY_REFERENCE:
                    return AccessCredentialType.PUK;
                default:
                    return AccessCredentialType.MRZ;
            }
        }
        return AccessCredentialType.MRZ;
    }
}
