/*
 * Records what a metadata record says about the document as flat strings, a creation timestamp and
 * one flag. Each value is set separately and stays null until set.
 */
package nl.galtatia.logging.data;

/**
 * What the metadata database says about the document, with enums as names.
 */
public class DocumentMetadata {
    /**
     * Long rather than long, so a record without a creation time leaves the field null instead of
     * zero.
     */
    private Long creationTimestamp;
    private String source;
    private Boolean extendedLengthAPDUFallbackSupport;
    private String nfcChipSupport;
    private String nfcReadLocation;
    private String accessControlLimitation;

    public void setCreationTimestamp(Long creationTimestamp) { this.creationTimestamp = creationTimestamp; }
    public void setSource(String source) { this.source = source; }
    public void setExtendedLengthAPDUFallbackSupport(Boolean support) { this.extendedLengthAPDUFallbackSupport = support; }
    public void setNfcChipSupport(String nfcChipSupport) { this.nfcChipSupport = nfcChipSupport; }
    public void setNfcReadLocation(String nfcReadLocation) { this.nfcReadLocation = nfcReadLocation; }
    public void setAccessControlLimitation(String limitation) { this.accessControlLimitation = limitation; }
}
