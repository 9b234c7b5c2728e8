/*
 * Immutable holder that passes the document type and the phone's and document's NFC locations to
 * an instruction view as one value. ReadIDViewModel builds it only once both locations are
 * non-null, and views read it through plain getters.
 */
package com.pelmelin.core.viewmodels;

import com.pelmelin.core.configuration.InternalDocumentType;

import nl.galtatia.nfclocation.DeviceNFCLocation;
import nl.galtatia.nfclocation.DocNFCLocation;

public class NFCAnimationViewData {

    private final InternalDocumentType internalDocumentType;
    private final DeviceNFCLocation deviceNFCLocation;
    private final DocNFCLocation docNFCLocation;

    /**
     * No argument is checked for null here.
     */
    public NFCAnimationViewData(InternalDocumentType internalDocumentType,
                                DeviceNFCLocation deviceNFCLocation,
                                DocNFCLocation docNFCLocation) {
        this.internalDocumentType = internalDocumentType;
        this.deviceNFCLocation = deviceNFCLocation;
        this.docNFCLocation = docNFCLocation;
    }

    public DeviceNFCLocation getDeviceNFCLocation() {
        return deviceNFCLocation;
    }

    public DocNFCLocation getDocNFCLocation() {
        return docNFCLocation;
    }

    public InternalDocumentType getInternalDocumentType() {
        return internalDocumentType;
    }
}
