package nl.galtatia.logging.data.api;

/**
 * Timings of the metadata look-ups; the field names are the names of the calls.
 */
public class Metadata {
    /**
     * The field names start with "get", so the setters read setGetDocumentInfo and, by Gson's
     * default naming, the JSON keys keep the "get" prefix.
     */
    private APICall getDocumentInfo;
    private APICall getDeviceInfo;

    public void setGetDocumentInfo(APICall getDocumentInfo) { this.getDocumentInfo = getDocumentInfo; }
    public void setGetDeviceInfo(APICall getDeviceInfo) { this.getDeviceInfo = getDeviceInfo; }
}
