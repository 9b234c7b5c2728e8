package nl.galtatia.docmetadata;

/**
 * Metadata of one version of a document: chip support, chip location and reader limitations.
 * A null value means the database does not say.
 */
public class DocumentVersion {
    private final SupportType chipSupport;
    private final ReadLocationInfo readLocation;
    private final AccessControlLimitationType accessControlLimitation;
    private final AccessControlLimitationType accessControlLimitationAndroid;
    /**
     * A boxed Boolean, so null can mean "not stated" besides true and false.
     */
    private final Boolean extendedLengthAPDUFallbackSupported;

    /**
     * Only code in this package can create one; every argument may be null.
     */
    DocumentVersion(SupportType chipSupport, ReadLocationInfo readLocation,
                    AccessControlLimitationType accessControlLimitation,
                    AccessControlLimitationType accessControlLimitationAndroid,
                    Boolean extendedLengthAPDUFallbackSupported) {
        this.chipSupport = chipSupport;
        this.readLocation = readLocation;
        this.accessControlLimitation = accessControlLimitation;
        this.accessControlLimitationAndroid = accessControlLimitationAndroid;
        this.extendedLengthAPDUFallbackSupported = extendedLengthAPDUFallbackSupported;
    }

    public SupportType getChipSupport() {
        return chipSupport;
    }

    public ReadLocationInfo getReadLocation() {
        return readLocation;
    }

    public AccessControlLimitationType getAccessControlLimitation() {
        return accessControlLimitation;
    }

    /** The limitation that holds on Android phones only; takes precedence over the generic one. */
    public AccessControlLimitationType getAccessControlLimitationAndroid() {
        return accessControlLimitationAndroid;
    }

    /**
     * May return null; using it directly as a condition then throws NullPointerException.
     */
    public Boolean isExtendedLengthAPDUFallbackSupported() {
        return extendedLengthAPDUFallbackSupported;
    }
}
