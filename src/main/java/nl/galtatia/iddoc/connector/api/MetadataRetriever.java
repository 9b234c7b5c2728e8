package nl.galtatia.iddoc.connector.api;

import nl.galtatia.mrtd.util.ErrorHandler;
import nl.galtatia.mrtd.util.SuccessHandler;

/**
 * All lookups are asynchronous: a result goes to the success handler, a failure goes to the error
 * handler.
 */
public interface MetadataRetriever {
    void getDeviceNFCLocation(String deviceId, String sessionId, SuccessHandler<Integer> callback, ErrorHandler errorCallback);

    /**
     * The three MRZ fields identify the document; unlike the ICAO lookup, no session id is passed.
     */
    void getEDLDocumentInfo(String mrzDocumentNumber, String mrzDateOfBirth, String mrzDateOfExpiry, SuccessHandler<byte[]> callback, ErrorHandler errorCallback);

    void getICAODocumentInfo(String mrzDocumentNumber, String mrzDateOfBirth, String mrzDateOfExpiry, String sessionId, SuccessHandler<byte[]> callback, ErrorHandler errorCallback);
}
