/*
 * Aggregates every section of a session log into one object: app, device, library, chip, NFC,
 * document contents, metadata, VIZ, MRZ OCR, API timings and failures. Each section is a separate
 * object set through its own setter and stays null until set, so a log can carry only the parts a
 * session reached. With Gson's default settings, null sections are left out of the JSON. Most
 * sections also have a getter, which lets code fetch a section already attached and update it in
 * place.
 */
package nl.galtatia.logging.data;

import java.util.List;
import java.util.UUID;

import nl.galtatia.logging.data.lds.datagroups.Document;

/**
 * Root of the analytics log of one read session, written out as JSON by Gson. It starts with a
 * random identifier, which RemoteLogger replaces with the session id when that is a UUID.
 */
public class LogMessage {
    /**
     * Assigned when the object is constructed, so every message has an identifier even if it is
     * never replaced.
     */
    private UUID identifier = UUID.randomUUID();
    private App app;
    private DeviceInfo deviceInfo;
    private Lib lib;
    private Chip chip;
    private NFC nfc;
    private Document document;
    private DocumentMetadata documentMetadata;
    private VIZ viz;
    private MRZOCR mrzOcr;
    private API api;
    /**
     * Null until set. The list stored is the caller's list, so adding to what the getter returns
     * changes this message.
     */
    private List<ExceptionLogItem> exceptionLogItems;

    public UUID getIdentifier() { return identifier; }
    public void setIdentifier(UUID identifier) { this.identifier = identifier; }
    public App getApp() { return app; }
    public void setApp(App app) { this.app = app; }
    public DeviceInfo getDeviceInfo() { return deviceInfo; }
    public void setDeviceInfo(DeviceInfo deviceInfo) { this.deviceInfo = deviceInfo; }
    public Lib getLib() { return lib; }
    public void setLib(Lib lib) { this.lib = lib; }
    public Chip getChip() { return chip; }
    public void setChip(Chip chip) { this.chip = chip; }
    public NFC getNFC() { return nfc; }
    public void setNFC(NFC nfc) { this.nfc = nfc; }
    public Document getDocument() { return document; }
    public void setDocument(Document document) { this.document = document; }
    public DocumentMetadata getDocumentMetadata() { return documentMetadata; }
    public void setDocumentMetadata(DocumentMetadata documentMetadata) { this.documentMetadata = documentMetadata; }
    public VIZ getViz() { return viz; }
    public void setViz(VIZ viz) { this.viz = viz; }
    /**
     * The only section with a setter but no getter, so once attached it cannot be read back
     * through this class.
     */
    public void setMRZOCR(MRZOCR mrzOcr) { this.mrzOcr = mrzOcr; }
    public API getApi() { return api; }
    public void setApi(API api) { this.api = api; }
    public List<ExceptionLogItem> getExceptionLogItems() { return exceptionLogItems; }
    public void setExceptionLogItems(List<ExceptionLogItem> exceptionLogItems) { this.exceptionLogItems = exceptionLogItems; }
}
