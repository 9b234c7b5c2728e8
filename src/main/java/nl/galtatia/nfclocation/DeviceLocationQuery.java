/*
 * Asks the session's MetadataRetriever for a device's NFC location index and hands the handler the
 * matching DeviceNFCLocation; isQueryable must be true first, or the query throws.
 */
package nl.galtatia.nfclocation;

import nl.galtatia.iddoc.connector.api.MetadataRetriever;
import nl.galtatia.mrtd.model.ReadIDSession;
import nl.galtatia.mrtd.util.ErrorHandler;
import nl.galtatia.mrtd.util.SuccessHandler;

class DeviceLocationQuery {

    private final ReadIDSession session;

    public DeviceLocationQuery(ReadIDSession session) {
        this.session = session;
    }

    /**
     * True only when the session also implements MetadataRetriever; a null session gives false.
     */
    public boolean isQueryable() {
        return session instanceof MetadataRetriever;
    }

    /**
     * Queries the server for the device NFC location and passes it to the handler.
     * Only call this when {@link #isQueryable()} returns true.
     */
    public void queryDeviceLocation(String phoneModel, String androidSdkCode,
                                    final SuccessHandler<DeviceNFCLocation> handler, final ErrorHandler errorHandler) {
        if (!isQueryable()) {
            throw new IllegalStateException("Only call getNFCLocation() when canQuery() returns true!");
        }
        ((MetadataRetriever) session).getDeviceNFCLocation(phoneModel, androidSdkCode, new SuccessHandler<Integer>() {
            @Override
            public void onSuccess(Integer index) {
                // The server returns an index, not a location, so it is mapped here; failures go
                // to errorHandler unchanged.
                handler.onSuccess(DeviceNFCLocation.locationAtIndex(index));
            }
        }, errorHandler);
    }
}
