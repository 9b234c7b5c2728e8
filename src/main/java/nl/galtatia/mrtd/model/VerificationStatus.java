/*
 * Holds the verdict of each chip check together with a reason code. Some checks also carry detail:
 * per-DG hash matches for HT, a certificate chain beside CS, and result objects for AA and EAC-CA.
 * The no-argument constructor keeps the field initialisers. The full constructor overwrites all
 * fourteen fields with whatever it is given, nulls included. The isXSucceeded helpers test for
 * PRESENT_SUCCEEDED only, while isAAPresent and isEACCAPresent delegate to isPresent. The class
 * has no setters.
 */
package nl.galtatia.mrtd.model;

import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

/**
 * Outcome of the chip checks: hash table (HT), document signer (DS), country signer (CS), active
 * authentication (AA) and chip authentication (EAC-CA). A new status has every verdict and reason
 * UNKNOWN. Built by {@code nl.galtatia.mrtd.VerificationStatusBuilder}.
 */
public class VerificationStatus {
    /**
     * UNKNOWN is the initial value of every verdict field. isPresent returns false for UNKNOWN and
     * for NOT_PRESENT alike.
     */
    public enum Verdict {
        NOT_PRESENT,
        PRESENT_NOT_CHECKED,
        PRESENT_FAILED,
        PRESENT_SUCCEEDED,
        UNKNOWN
    }

    /**
     * Nothing here ties a reason code to a particular verdict. The builder that creates the status
     * decides which reason goes with which verdict.
     */
    public enum ReasonCode {
        SUCCEEDED,
        NOT_SUPPORTED,
        PRESENCE_DETECTED,
        HASH_MISMATCH_FAILURE,
        SIGNATURE_FAILURE,
        UNTRUSTED_CERTIFICATE_FAILURE,
        READ_ERROR_CONFIGURATION_FAILURE,
        UNEXPECTED_EXCEPTION_FAILURE,
        UNKNOWN
    }

    private Verdict ht = Verdict.UNKNOWN;
    private ReasonCode htReason = ReasonCode.UNKNOWN;
    private Map<Integer, Boolean> dgHashMatches;
    private Verdict ds = Verdict.UNKNOWN;
    private ReasonCode dsReason = ReasonCode.UNKNOWN;
    private Verdict cs = Verdict.UNKNOWN;
    private ReasonCode csReason = ReasonCode.UNKNOWN;
    private List<Certificate> certificateChain;
    private Verdict aa = Verdict.UNKNOWN;
    private ReasonCode aaReason = ReasonCode.UNKNOWN;
    private ActiveAuthenticationResult aaResult;
    private Verdict eacCA = Verdict.UNKNOWN;
    private ReasonCode eacCAReason = ReasonCode.UNKNOWN;
    private CAResult eacCAResult;

    /**
     * Leaves every verdict and reason UNKNOWN, and leaves dgHashMatches, certificateChain,
     * aaResult and eacCAResult null.
     */
    public VerificationStatus() {
    }

    /**
     * Stores every argument as given. Passing null for a verdict makes its getter return null and
     * its helper return false, unlike the UNKNOWN default.
     */
    public VerificationStatus(Verdict ht, ReasonCode htReason, Map<Integer, Boolean> dgHashMatches,
                              Verdict ds, ReasonCode dsReason,
                              Verdict cs, ReasonCode csReason, List<Certificate> certificateChain,
                              Verdict aa, ReasonCode aaReason, ActiveAuthenticationResult aaResult,
                              Verdict eacCA, ReasonCode eacCAReason, CAResult eacCAResult) {
        this.ht = ht;
        this.htReason = htReason;
        this.dgHashMatches = dgHashMatches;
        this.ds = ds;
        this.dsReason = dsReason;
        this.cs = cs;
        this.csReason = csReason;
        this.certificateChain = certificateChain;
        this.aa = aa;
        this.aaReason = aaReason;
        this.aaResult = aaResult;
        this.eacCA = eacCA;
        this.eacCAReason = eacCAReason;
        this.eacCAResult = eacCAResult;
    }

    public Verdict getHT() {
        return ht;
    }

    public ReasonCode getHTReason() {
        return htReason;
    }

    /** Per data group number: whether its hash matched the one in EF.SOd. */
    public Map<Integer, Boolean> getDGHashMatches() {
        // Returns the stored map itself rather than a copy, and returns null when no map was
        // passed in.
        return dgHashMatches;
    }

    public Verdict getDS() {
        return ds;
    }

    public ReasonCode getDSReason() {
        return dsReason;
    }

    public Verdict getCS() {
        return cs;
    }

    public ReasonCode getCSReason() {
        return csReason;
    }

    public List<Certificate> getCertificateChain() {
        return certificateChain;
    }

    public Verdict getAA() {
        return aa;
    }

    public ReasonCode getAAReason() {
        return aaReason;
    }

    public ActiveAuthenticationResult getAAResult() {
        return aaResult;
    }

    public Verdict getEACCA() {
        return eacCA;
    }

    public ReasonCode getEACCAReason() {
        return eacCAReason;
    }

    public CAResult getEACCAResult() {
        return eacCAResult;
    }

    /**
     * Only PRESENT_SUCCEEDED counts. PRESENT_NOT_CHECKED, PRESENT_FAILED, NOT_PRESENT, UNKNOWN and
     * null all give false; the DS and CS helpers below work the same way.
     */
    public boolean isHTSucceeded() {
        return ht == Verdict.PRESENT_SUCCEEDED;
    }

    public boolean isDSSucceeded() {
        return ds == Verdict.PRESENT_SUCCEEDED;
    }

    public boolean isCSSucceeded() {
        return cs == Verdict.PRESENT_SUCCEEDED;
    }

    /**
     * Presence is not success. For example, aa set to PRESENT_FAILED makes this return true, so
     * read getAA() to tell the outcomes apart.
     */
    public boolean isAAPresent() {
        return isPresent(aa);
    }

    public boolean isEACCAPresent() {
        return isPresent(eacCA);
    }

    /** True for every PRESENT_* verdict. */
    public static boolean isPresent(Verdict verdict) {
        // Uses reference comparison, so a null verdict returns false without a
        // NullPointerException, just like UNKNOWN and NOT_PRESENT.
        return verdict == Verdict.PRESENT_NOT_CHECKED || verdict == Verdict.PRESENT_FAILED || verdict == Verdict.PRESENT_SUCCEEDED;
    }
}
