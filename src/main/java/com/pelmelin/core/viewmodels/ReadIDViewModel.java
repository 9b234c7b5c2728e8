/*
 * Collects the phone's and the document's NFC antenna locations from NFCLocationManager callbacks
 * and merges them into one LiveData of NFCAnimationViewData for the instruction views to observe.
 * Each request method writes into its own MutableLiveData. The mediator reacts to either source
 * and publishes only when both hold a value, so the two requests may finish in any order.
 */
package com.pelmelin.core.viewmodels;

import android.content.Context;
import android.os.Build;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.pelmelin.core.ReadIDData;
import com.pelmelin.core.configuration.DocumentInfo;
import com.pelmelin.core.configuration.InternalDocumentType;

import nl.galtatia.mrtd.model.ReadIDSession;
import nl.galtatia.nfclocation.DeviceNFCLocation;
import nl.galtatia.nfclocation.DocNFCLocation;
import nl.galtatia.nfclocation.NFCLocationManager;

public class ReadIDViewModel extends ViewModel {

    private final MutableLiveData<DeviceNFCLocation> deviceNFCLocationLiveData = new MutableLiveData<>();
    private final MutableLiveData<DocNFCLocation> docNFCLocationLiveData = new MutableLiveData<>();
    /**
     * Anonymous MediatorLiveData whose instance initializer registers both sources, so each new
     * location re-runs the merge with the latest value of the other.
     */
    private final LiveData<NFCAnimationViewData> nfcAnimationViewData = new MediatorLiveData<NFCAnimationViewData>() {
        {
            addSource(deviceNFCLocationLiveData, location -> updateAnimationData(location, docNFCLocationLiveData.getValue()));
            addSource(docNFCLocationLiveData, docLocation -> updateAnimationData(deviceNFCLocationLiveData.getValue(), docLocation));
        }

        private void updateAnimationData(DeviceNFCLocation location, DocNFCLocation docLocation) {
            // Nothing is published until both locations are present. For example, a device
            // location with a still-null document location leaves the previous value untouched.
            if (location != null && docLocation != null) {
                InternalDocumentType internalDocumentType = ReadIDData.getInternalDocumentType();
                // A missing document type falls back to PASSPORT.
                if (internalDocumentType == null) {
                    internalDocumentType = InternalDocumentType.PASSPORT;
                }
                setValue(new NFCAnimationViewData(internalDocumentType, location, docLocation));
            }
        }
    };

    /**
     * Protected factory so a subclass can supply another manager. A new manager is created for
     * each request.
     */
    protected NFCLocationManager createLocationManager(Context context, ReadIDSession session) {
        return new NFCLocationManager(context, session);
    }

    public LiveData<NFCAnimationViewData> getNFCAnimationViewData() {
        return nfcAnimationViewData;
    }

    public void requestDeviceNFCLocation(Context context, ReadIDSession session) {
        createLocationManager(context, session).getDeviceNFCLocation(Build.MANUFACTURER,
                Build.MODEL,
                deviceNFCLocationLiveData::setValue);
    }

    public void requestDocNFCLocation(Context context, ReadIDSession session, DocumentInfo documentInfo) {
        // Without a session or document info, the default chip location is posted at once and no
        // query is made.
        if (session == null || documentInfo == null)
            docNFCLocationLiveData.setValue(NFCLocationManager.DEFAULT_DOCUMENT_CHIP_LOCATION);
        else
            createLocationManager(context, session).getDocNFCLocation(documentInfo.getDocumentCode(),
                    documentInfo.getIssuingCountry(),
                    documentInfo.getDateOfBirth(),
                    documentInfo.getDateOfExpiry(),
                    docNFCLocationLiveData::setValue);
    }
}
