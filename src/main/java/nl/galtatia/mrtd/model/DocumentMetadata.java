/*
 * Mutable result of a document metadata lookup: access-control limits, extended-length fallback
 * support, where to hold the chip and whether it can be read, stamped with a creation time and a
 * source. Every field starts null, and because the setters take boxed or enum types each can also
 * be reset to null.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;

/**
 * What the document metadata lookup said about the document, and where the answer came from.
 */
public class DocumentMetadata implements Serializable {
    /**
     * Set through setSource to record which side supplied the values; null until then.
     */
    public enum Source {
        CLIENT,
        SERVER
    }

    private AccessControlLimitation accessControlLimitation;
    private Boolean extendedLengthAPDUFallbackSupport;
    private NFCReadLocation nfcReadLocation;
    private NFCChipSupport nfcChipSupport;
    /**
     * Boxed Long, so null marks a missing timestamp; the value is stored as given, with no unit or
     * range check.
     */
    private Long creationTimestamp;
    private Source source;

    public AccessControlLimitation getAccessControlLimitation() {
        return accessControlLimitation;
    }

    public void setAccessControlLimitation(AccessControlLimitation accessControlLimitation) {
        this.accessControlLimitation = accessControlLimitation;
    }

    public Boolean getExtendedLengthAPDUFallbackSupport() {
        return extendedLengthAPDUFallbackSupport;
    }

    public void setExtendedLengthAPDUFallbackSupport(Boolean extendedLengthAPDUFallbackSupport) {
        this.extendedLengthAPDUFallbackSupport = extendedLengthAPDUFallbackSupport;
    }

    public NFCReadLocation getNfcReadLocation() {
        return nfcReadLocation;
    }

    public void setNfcReadLocation(NFCReadLocation nfcReadLocation) {
        this.nfcReadLocation = nfcReadLocation;
    }

    public NFCChipSupport getNfcChipSupport() {
        return nfcChipSupport;
    }

    public void setNfcChipSupport(NFCChipSupport nfcChipSupport) {
        this.nfcChipSupport = nfcChipSupport;
    }

    public Long getCreationTimestamp() {
        return creationTimestamp;
    }

    public void setCreationTimestamp(Long creationTimestamp) {
        this.creationTimestamp = creationTimestamp;
    }

    public Source getSource() {
        return source;
    }

    public void setSource(Source source) {
        this.source = source;
    }
}
