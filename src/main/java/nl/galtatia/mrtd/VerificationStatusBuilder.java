/*
 * Collects the result of each verification check (hash table, document signer, country signer,
 * active authentication, chip authentication) as verdict and reason pairs, plus each check's
 * detail object. Both constructors seed the fields through the same with* methods. The read code
 * can then overwrite single checks as they finish and ask whether AA or EAC-CA is present. build
 * copies the current field values into a new VerificationStatus and leaves the builder usable for
 * further updates.
 */
package nl.galtatia.mrtd;

import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import nl.galtatia.mrtd.model.ActiveAuthenticationResult;
import nl.galtatia.mrtd.model.CAResult;
import nl.galtatia.mrtd.model.VerificationStatus;
import nl.galtatia.mrtd.model.VerificationStatus.ReasonCode;
import nl.galtatia.mrtd.model.VerificationStatus.Verdict;

/**
 * Collects verification results during a read. Every {@code with*} call replaces the earlier
 * result of that check; {@link #build()} takes a snapshot.
 */
public class VerificationStatusBuilder {
    private Verdict ht;
    private ReasonCode htReason;
    private Map<Integer, Boolean> dgHashMatches;
    private Verdict ds;
    private ReasonCode dsReason;
    private Verdict cs;
    private ReasonCode csReason;
    private List<Certificate> certificateChain;
    private Verdict aa;
    private ReasonCode aaReason;
    private ActiveAuthenticationResult aaResult;
    private Verdict eacCA;
    private ReasonCode eacCAReason;
    private CAResult eacCAResult;

    /** Starts with every verdict and reason UNKNOWN. */
    public VerificationStatusBuilder() {
        // Delegates to the copying constructor, so a fresh VerificationStatus supplies the
        // starting values.
        this(new VerificationStatus());
    }

    /** Starts from the values of the given status. */
    public VerificationStatusBuilder(VerificationStatus status) {
        // Going through the with* methods means both constructors set every field the same way as
        // later updates do.
        withHT(status.getHT(), status.getHTReason(), status.getDGHashMatches());
        withDS(status.getDS(), status.getDSReason());
        withCS(status.getCS(), status.getCSReason(), status.getCertificateChain());
        withAA(status.getAA(), status.getAAReason(), status.getAAResult());
        withEACCA(status.getEACCA(), status.getEACCAReason(), status.getEACCAResult());
    }

    /** Hash table check; {@code dgHashMatches} tells per data group whether its hash matched. */
    public VerificationStatusBuilder withHT(Verdict verdict, ReasonCode reason, Map<Integer, Boolean> dgHashMatches) {
        this.ht = verdict;
        this.htReason = reason;
        // The map reference is kept as passed and is not copied here.
        this.dgHashMatches = dgHashMatches;
        return this;
    }

    public VerificationStatusBuilder withDS(Verdict verdict, ReasonCode reason) {
        this.ds = verdict;
        this.dsReason = reason;
        return this;
    }

    /** Country signer check; {@code certificateChain} runs from the document signer up to the CSCA. */
    public VerificationStatusBuilder withCS(Verdict verdict, ReasonCode reason, List<Certificate> certificateChain) {
        this.cs = verdict;
        this.csReason = reason;
        // The chain list is stored by reference, like the hash map above.
        this.certificateChain = certificateChain;
        return this;
    }

    public VerificationStatusBuilder withAA(Verdict verdict, ReasonCode reason, ActiveAuthenticationResult result) {
        this.aa = verdict;
        this.aaReason = reason;
        this.aaResult = result;
        return this;
    }

    public VerificationStatusBuilder withEACCA(Verdict verdict, ReasonCode reason, CAResult result) {
        this.eacCA = verdict;
        this.eacCAReason = reason;
        this.eacCAResult = result;
        return this;
    }

    /**
     * Presence follows VerificationStatus.isPresent applied to the current AA verdict, so it
     * changes with each withAA call.
     */
    public boolean isAAPresent() {
        return VerificationStatus.isPresent(aa);
    }

    public boolean isEACCAPresent() {
        return VerificationStatus.isPresent(eacCA);
    }

    public ActiveAuthenticationResult getAAResult() {
        return aaResult;
    }

    public CAResult getEACCAResult() {
        return eacCAResult;
    }

    /**
     * The arguments must follow the VerificationStatus constructor's order, three or two values
     * per check. Later with* calls do not change a status already built, but the map and list
     * references it was given are the same objects.
     */
    public VerificationStatus build() {
        return new VerificationStatus(ht, htReason, dgHashMatches, ds, dsReason, cs, csReason, certificateChain,
                aa, aaReason, aaResult, eacCA, eacCAReason, eacCAResult);
    }
}
