package nl.galtatia.iddoc.connector.api;

import nl.galtatia.mrtd.util.ErrorHandler;
import nl.galtatia.mrtd.util.SuccessHandler;

/**
 * All lookups are asynchronous: a result goes to the success handler, a failure goes to the error
 * handler.
 */
public interface MetadataRetriever {
    void getDeviceNFCLocation(String manufacturer, String deviceModel, SuccessHandler<Integer> callback, ErrorHandler errorCallback);

    /**
     * The EDL version takes the place of the two MRZ dates of the ICAO lookup.
     */
    void getEDLDocumentInfo(String documentCode, String issuingCountry, String edlVersion, SuccessHandler<byte[]> callback, ErrorHandler errorCallback);

    void getICAODocumentInfo(String documentCode, String issuingCountry, String dateOfBirth, String dateOfExpiry, SuccessHandler<byte[]> callback, ErrorHandler errorCallback);
}
