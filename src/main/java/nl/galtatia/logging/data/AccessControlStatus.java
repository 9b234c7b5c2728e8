/*
 * Holds a verdict and a reason for each access-control protocol (BAC, PACE, EAC terminal
 * authentication) as plain strings, along with the PACE choices and the credential types. There
 * are only setters, so the values are read back only when the object is serialized. Chip creates
 * one instance up front, and callers set fields on that instance rather than replacing it.
 */
package nl.galtatia.logging.data;

/**
 * Access-control outcome as enum names, plus the PACE parameters and credentials used.
 */
public class AccessControlStatus {
    private String BACVerdict;
    private String BACReason;
    private String PACEVerdict;
    private String PACEReason;
    private String EACTAVerdict;
    private String EACTAReason;
    private String usedPACEAlgorithmOID;
    private String usedPACEDomainParametersID;
    /**
     * Stored as the array passed in, so a later change to that array shows in the log.
     */
    private String[] credentialTypesUsed;

    public void setBACVerdict(String verdict) { this.BACVerdict = verdict; }
    public void setBACReason(String reason) { this.BACReason = reason; }
    public void setPACEVerdict(String verdict) { this.PACEVerdict = verdict; }
    public void setPACEReason(String reason) { this.PACEReason = reason; }
    public void setEACTAVerdict(String verdict) { this.EACTAVerdict = verdict; }
    public void setEACTAReason(String reason) { this.EACTAReason = reason; }
    public void setUsedPACEAlgorithmOID(String oid) { this.usedPACEAlgorithmOID = oid; }
    public void setUsedPACEDomainParametersID(String id) { this.usedPACEDomainParametersID = id; }
    public void setCredentialTypesUsed(String[] credentialTypesUsed) { this.credentialTypesUsed = credentialTypesUsed; }
}
