package nl.galtatia.logging.data;

/**
 * The chip and its security outcome. The access-control and verification parts exist from the
 * start, because the projectors fill them in place.
 */
public class Chip {
    private final AccessControlStatus accessControlStatus = new AccessControlStatus();
    private final VerificationStatus verificationStatus = new VerificationStatus();
    /**
     * The array is stored as given.
     */
    private ChipType[] chipTypes;
    /**
     * These are null until set. The setters take a primitive, so once set they can no longer be
     * null.
     */
    private Boolean chipRead;
    private Boolean extendedLengthAPDUSupported;

    public AccessControlStatus getAccessControlStatus() { return accessControlStatus; }
    public VerificationStatus getVerificationStatus() { return verificationStatus; }
    public void setChipTypes(ChipType[] chipTypes) { this.chipTypes = chipTypes; }
    public void setChipRead(boolean chipRead) { this.chipRead = chipRead; }
    public void setExtendedLengthAPDUSupported(boolean supported) { this.extendedLengthAPDUSupported = supported; }
}
