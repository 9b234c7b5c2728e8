/*
 * Pairs the timings of the document-info and device-info back-end calls, each an APICall with a
 * duration and a timeout flag. Either stays null until its setter runs. The field names start with
 * get, which doubles the get in the accessors.
 */
package nl.galtatia.mrtd.model.api;

import java.io.Serializable;

/**
 * Timings of the metadata calls: document information and device NFC location.
 */
public class Metadata implements Serializable {
    private APICall getDocumentInfo;
    private APICall getDeviceInfo;

    public APICall getGetDocumentInfo() {
        return getDocumentInfo;
    }

    public void setGetDocumentInfo(APICall getDocumentInfo) {
        this.getDocumentInfo = getDocumentInfo;
    }

    public APICall getGetDeviceInfo() {
        return getDeviceInfo;
    }

    public void setGetDeviceInfo(APICall getDeviceInfo) {
        this.getDeviceInfo = getDeviceInfo;
    }
}
