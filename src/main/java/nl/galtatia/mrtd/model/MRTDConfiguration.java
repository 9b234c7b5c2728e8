/*
 * Mutable settings bag for one chip read. createMRTDConfiguration fills in three defaults and
 * leaves every other field null; callers then set the rest through setters that take boxed types,
 * so any value can also be cleared back to null. Null therefore means unset, which readers of
 * these getters must handle separately from false or zero.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;
import java.util.List;

/**
 * Settings of one chip read. Unset values are null.
 */
public class MRTDConfiguration implements Serializable {
    /**
     * Which access control runs, in order of attempt.
     */
    public enum AccessControlPriority {
        BAC,
        PACE,
        PACE_BAC,
        /**
         * Following the order-of-attempt rule above, PACE_BAC names PACE first and BAC second, and
         * BAC_PACE the reverse.
         */
        BAC_PACE
    }

    /**
     * Stored by reference: the list passed to setAllowedFIDs is not copied, so later changes to it
     * are seen by getAllowedFIDs.
     */
    private List<Short> allowedFIDs;
    private Boolean aaEnabled;
    private Boolean bacByDefaultEnabled;
    /**
     * Read through getCSCAKeyStoreTypeName, whose name differs from the field and setter; it
     * returns the same string.
     */
    private String cscaKeyStoreType;
    private Boolean debugModeEnabled;
    /**
     * Null until set; createMRTDConfiguration leaves it undecided, apart from the preference held
     * in MRTDConfigurationPreferences.
     */
    private Boolean extendedLengthAPDUEnabled;
    private Boolean dscsEnabled;
    private Boolean eaccaEnabled;
    private DocumentType documentType;
    /**
     * No range check; any Integer, including null, is stored.
     */
    private Integer extendedLengthMaxBufferBlockSize;
    /**
     * Milliseconds, as createMRTDConfiguration's 1000 for a one-second check shows.
     */
    private Integer nfcReaderModePresenceCheckDelay;
    private Boolean paceEnabled;
    /**
     * Also milliseconds: 30000 in createMRTDConfiguration is the 30-second minimum.
     */
    private Integer nfcMinimalIsoDepTimeout;
    /**
     * Null until setAccessControlPriority runs; createMRTDConfiguration does not choose one.
     */
    private AccessControlPriority accessControlPriority;

    /**
     * A configuration with the defaults a read needs beyond the ones the request builder sets:
     * DS and CS (passive authentication) checked, NFC presence check every second, and an IsoDep
     * timeout of at least 30 seconds, so long reads of large data groups do not time out.
     */
    public static MRTDConfiguration createMRTDConfiguration() {
        // Starts with every field null; only the three lines below give values.
        MRTDConfiguration configuration = new MRTDConfiguration();
        // Boxed true is stored; the other protocol switches such as aaEnabled and paceEnabled stay
        // null.
        configuration.setDSCSEnabled(true);
        configuration.setNFCReaderModePresenceCheckDelay(1000);
        configuration.setNFCMinimalIsoDepTimeout(30000);
        // A new mutable instance on each call, so each caller can adjust its own copy.
        return configuration;
    }

    public List<Short> getAllowedFIDs() {
        return allowedFIDs;
    }

    public void setAllowedFIDs(List<Short> allowedFIDs) {
        this.allowedFIDs = allowedFIDs;
    }

    public Boolean getAAEnabled() {
        return aaEnabled;
    }

    public void setAAEnabled(Boolean aaEnabled) {
        this.aaEnabled = aaEnabled;
    }

    public Boolean getBACByDefaultEnabled() {
        return bacByDefaultEnabled;
    }

    public void setBACByDefaultEnabled(Boolean bacByDefaultEnabled) {
        this.bacByDefaultEnabled = bacByDefaultEnabled;
    }

    public String getCSCAKeyStoreTypeName() {
        return cscaKeyStoreType;
    }

    public void setCSCAKeyStoreType(String cscaKeyStoreType) {
        this.cscaKeyStoreType = cscaKeyStoreType;
    }

    public Boolean getDebugModeEnabled() {
        return debugModeEnabled;
    }

    public void setDebugModeEnabled(Boolean debugModeEnabled) {
        this.debugModeEnabled = debugModeEnabled;
    }

    public Boolean getExtendedLengthAPDUEnabled() {
        return extendedLengthAPDUEnabled;
    }

    public void setExtendedLengthAPDUEnabled(Boolean extendedLengthAPDUEnabled) {
        this.extendedLengthAPDUEnabled = extendedLengthAPDUEnabled;
    }

    public Boolean getDSCSEnabled() {
        return dscsEnabled;
    }

    public void setDSCSEnabled(Boolean dscsEnabled) {
        this.dscsEnabled = dscsEnabled;
    }

    public Boolean getEACCAEnabled() {
        return eaccaEnabled;
    }

    public void setEACCAEnabled(Boolean eaccaEnabled) {
        this.eaccaEnabled = eaccaEnabled;
    }

    public DocumentType getDocumentType() {
        return documentType;
    }

    public void setDocumentType(DocumentType documentType) {
        this.documentType = documentType;
    }

    public Integer getExtendedLengthMaxBufferBlockSize() {
        return extendedLengthMaxBufferBlockSize;
    }

    public void setExtendedLengthMaxBufferBlockSize(Integer extendedLengthMaxBufferBlockSize) {
        this.extendedLengthMaxBufferBlockSize = extendedLengthMaxBufferBlockSize;
    }

    public Integer getNFCReaderModePresenceCheckDelay() {
        return nfcReaderModePresenceCheckDelay;
    }

    public void setNFCReaderModePresenceCheckDelay(Integer nfcReaderModePresenceCheckDelay) {
        this.nfcReaderModePresenceCheckDelay = nfcReaderModePresenceCheckDelay;
    }

    public Boolean getPACEEnabled() {
        return paceEnabled;
    }

    public void setPACEEnabled(Boolean paceEnabled) {
        this.paceEnabled = paceEnabled;
    }

    public Integer getNFCMinimalIsoDepTimeout() {
        return nfcMinimalIsoDepTimeout;
    }

    public void setNFCMinimalIsoDepTimeout(Integer nfcMinimalIsoDepTimeout) {
        this.nfcMinimalIsoDepTimeout = nfcMinimalIsoDepTimeout;
    }

    public AccessControlPriority getAccessControlPriority() {
        return accessControlPriority;
    }

    public void setAccessControlPriority(AccessControlPriority accessControlPriority) {
        this.accessControlPriority = accessControlPriority;
    }
}
