/*
 * Holds the data of one identity-document session in mutable fields. Most fields are plain getter
 * and setter pairs that store the given reference as is, with no copying or checks. Three fields
 * behave differently. nfcSession starts as a fresh NFCSession. exceptions is a final list that is
 * handed out live. internalState is a final map that only package code reaches, through
 * ReadIDSessionInternalStateProxy. The class is Serializable, so every non-null field value must
 * itself be serializable for a whole session to serialize.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Everything known about one identity-document session: ids, the chip read, camera captures,
 * device and library details, and the document content that was found.
 */
public class ReadIDSession implements Serializable {
    private String sessionId;
    private String instanceId;
    private String clientId;
    private String deviceId;
    private String opaqueId;
    private String customerApplicationReference;
    private SessionType sessionType;
    /**
     * Stored by reference, so later changes the caller makes to this set show through in the
     * session.
     */
    private Set<DGsEnum> icaoDgsFilter;
    private Date creationDate;
    private Date expiryDate;
    /**
     * Starts non-null so that callers can fire onDocumentStart or onDGFinished on getNFCSession()
     * before any setter has run.
     */
    private NFCSession nfcSession = new NFCSession();
    private DocumentContent documentContent;
    private ConsolidatedIdentityData consolidatedIdentityData;
    private VIZSession vizSession;
    private OCRSession ocrSession;
    private VIZImages vizImages;
    private App app;
    private Chip chip;
    private DeviceInfo deviceInfo;
    private Lib lib;
    private NFC nfc;
    /**
     * Created once and final, so every caller of getExceptions appends to the same list.
     */
    private final List<ExceptionLogItem> exceptions = new ArrayList<>();
    private DocumentMetadata documentMetadata;
    private VIZ viz;
    private API api;
    /**
     * Keys are free-form strings, and setting a key that is already present overwrites its value.
     * HashMap keeps no order and is not synchronized.
     */
    private final HashMap<String, Serializable> internalState = new HashMap<>();

    /**
     * Read and written only through {@link ReadIDSessionInternalStateProxy}.
     */
    Map<String, Serializable> getInternalState() {
        // Returns the live map rather than a copy, so puts made through the proxy land directly in
        // this session.
        return internalState;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getOpaqueId() {
        return opaqueId;
    }

    public void setOpaqueId(String opaqueId) {
        this.opaqueId = opaqueId;
    }

    /**
     * The value is stored, but this class offers no getter for it; the same goes for the DG filter
     * and both dates.
     */
    public void setCustomerApplicationReference(String customerApplicationReference) {
        this.customerApplicationReference = customerApplicationReference;
    }

    public SessionType getSessionType() {
        return sessionType;
    }

    public void setSessionType(SessionType sessionType) {
        this.sessionType = sessionType;
    }

    public void setIcaoDgsFilter(Set<DGsEnum> icaoDgsFilter) {
        this.icaoDgsFilter = icaoDgsFilter;
    }

    /**
     * java.util.Date is mutable and is stored by reference, so if the caller changes the Date
     * later, the session's creation date changes with it; the same applies to expiryDate.
     */
    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public void setExpiryDate(Date expiryDate) {
        this.expiryDate = expiryDate;
    }

    /**
     * Returns the live instance, so callbacks such as onDGFinished called on it change this
     * session's chip data.
     */
    public NFCSession getNFCSession() {
        return nfcSession;
    }

    /**
     * Swaps the whole chip-read record with no copy of the old one. Passing null makes later
     * getNFCSession callers handle null.
     */
    public void setNFCSession(NFCSession nfcSession) {
        this.nfcSession = nfcSession;
    }

    public DocumentContent getDocumentContent() {
        return documentContent;
    }

    public void setDocumentContent(DocumentContent documentContent) {
        this.documentContent = documentContent;
    }

    public ConsolidatedIdentityData getConsolidatedIdentityData() {
        return consolidatedIdentityData;
    }

    public void setConsolidatedIdentityData(ConsolidatedIdentityData consolidatedIdentityData) {
        this.consolidatedIdentityData = consolidatedIdentityData;
    }

    public VIZSession getVIZSession() {
        return vizSession;
    }

    public void setVIZSession(VIZSession vizSession) {
        this.vizSession = vizSession;
    }

    public OCRSession getOCRSession() {
        return ocrSession;
    }

    public void setOCRSession(OCRSession ocrSession) {
        this.ocrSession = ocrSession;
    }

    public VIZImages getVIZImages() {
        return vizImages;
    }

    public void setVIZImages(VIZImages vizImages) {
        this.vizImages = vizImages;
    }

    public App getApp() {
        return app;
    }

    public void setApp(App app) {
        this.app = app;
    }

    public Chip getChip() {
        return chip;
    }

    public void setChip(Chip chip) {
        this.chip = chip;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public Lib getLib() {
        return lib;
    }

    public void setLib(Lib lib) {
        this.lib = lib;
    }

    public NFC getNFC() {
        return nfc;
    }

    public void setNFC(NFC nfc) {
        this.nfc = nfc;
    }

    /**
     * The exceptions logged during the session; the list is live and may be added to.
     */
    public List<ExceptionLogItem> getExceptions() {
        return exceptions;
    }

    public DocumentMetadata getDocumentMetadata() {
        return documentMetadata;
    }

    public void setDocumentMetadata(DocumentMetadata documentMetadata) {
        this.documentMetadata = documentMetadata;
    }

    public VIZ getViz() {
        return viz;
    }

    public void setViz(VIZ viz) {
        this.viz = viz;
    }

    public API getApi() {
        return api;
    }

    public void setApi(API api) {
        this.api = api;
    }
}
