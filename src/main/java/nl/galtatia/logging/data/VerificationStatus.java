/*
 * Holds a verdict and reason pair for each verification check, plus detail objects for AA and
 * EAC-CA and the certificate chain. Chip creates one instance up front, so code sets fields on the
 * object it gets from Chip rather than building a new status. Every member is a setter, so values
 * are read back only through serialization.
 */
package nl.galtatia.logging.data;

/**
 * Verification outcome per check (AA, CS, DS, EAC-CA, HT) as enum names, with the AA and CA
 * details and the certificate chain.
 */
public class VerificationStatus {
    private String AAVerdict;
    private String AAReason;
    /**
     * Detail objects stay null unless set, so a check can carry a verdict with no detail attached.
     */
    private ActiveAuthenticationResult AAResult;
    private String CSVerdict;
    private String CSReason;
    private String DSVerdict;
    private String DSReason;
    private String EACCAVerdict;
    private String EACCAReason;
    private EACCAResult EACCAResult;
    private String HTVerdict;
    private String HTReason;
    /**
     * Stored as the array passed in, in the caller's order.
     */
    private Certificate[] certificateChain;

    public void setAAVerdict(String verdict) { this.AAVerdict = verdict; }
    public void setAAReason(String reason) { this.AAReason = reason; }
    public void setAAResult(ActiveAuthenticationResult result) { this.AAResult = result; }
    public void setCSVerdict(String verdict) { this.CSVerdict = verdict; }
    public void setCSReason(String reason) { this.CSReason = reason; }
    public void setDSVerdict(String verdict) { this.DSVerdict = verdict; }
    public void setDSReason(String reason) { this.DSReason = reason; }
    public void setEACCAVerdict(String verdict) { this.EACCAVerdict = verdict; }
    public void setEACCAReason(String reason) { this.EACCAReason = reason; }
    public void setEACCAResult(EACCAResult result) { this.EACCAResult = result; }
    public void setHTVerdict(String verdict) { this.HTVerdict = verdict; }
    public void setHTReason(String reason) { this.HTReason = reason; }
    public void setCertificateChain(Certificate[] certificateChain) { this.certificateChain = certificateChain; }
}
