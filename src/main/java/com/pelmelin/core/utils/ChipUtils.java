/*
 * Works out whether a document's NFC chip can be read and maps the answer onto the app's own
 * NFCChipSupport enum. It asks an NFC location manager, but only after a reflection probe shows
 * that class is present. The deprecated variant returns the value directly, while the newer one
 * takes a ReadIDSession and delivers the value to a callback. Both use the eDL lookup when an EDL
 * version is set and otherwise look up by birth and expiry dates. When the library gives no known
 * answer, a fallback marks some French documents and all "V" codes as having no chip, and
 * everything else as UNKNOWN.
 */
package com.pelmelin.core.utils;

import android.content.Context;

import com.pelmelin.core.configuration.DocumentInfo;
import com.pelmelin.core.results.NFCChipSupport;

import nl.galtatia.mrtd.model.ReadIDSession;
import nl.galtatia.nfclocation.NFCLocationManager;

public class ChipUtils {

    private static final String TAG = "ChipUtils";

    public interface ResultCallback {
        void onResult(final NFCChipSupport nfcChipSupport);
    }

    /**
     * A null library value, or one outside the three handled cases, falls through to the fallback;
     * for example null with code "ID" and country "FRA" gives NO_NFC_CHIP, while null with code
     * "P" gives UNKNOWN. documentInfo must be non-null, which both callers check first.
     */
    private static NFCChipSupport convertChipSupport(final DocumentInfo documentInfo, final nl.galtatia.mrtd.model.NFCChipSupport nfcChipSupport) {

        if (nfcChipSupport != null) {
            switch (nfcChipSupport) {
                case SUPPORTED:
                    return NFCChipSupport.SUPPORTED;
                case UNSUPPORTED:
                    return NFCChipSupport.UNSUPPORTED;
                case NO_NFC_CHIP:
                    return NFCChipSupport.NO_NFC_CHIP;
            }
        }

        final String documentCode = documentInfo.getDocumentCode();
        final String issuingCountry = documentInfo.getIssuingCountry();

        // Matching is exact and case-sensitive, and the "V" prefix rule applies whatever the
        // issuing country is.
        if (("ID".equals(documentCode) && "FRA".equals(issuingCountry)) ||
                ("D1".equals(documentCode) && "FRA".equals(issuingCountry)) ||
                ("CR".equals(documentCode) && "FRA".equals(issuingCountry)) ||
                (documentCode != null && documentCode.startsWith("V"))) {
            return NFCChipSupport.NO_NFC_CHIP;
        }

        return NFCChipSupport.UNKNOWN;
    }

    /**
     * @deprecated Use {@link #getNFCChipSupport(Context, ReadIDSession, DocumentInfo, ResultCallback)} instead
     */
    @Deprecated
    public static NFCChipSupport getNFCChipSupport(final Context context, final DocumentInfo documentInfo) {
        // The class is probed before NFCLocationManager is constructed, so without that library
        // the method returns UNKNOWN before the class is touched; passing false means the probe
        // logs nothing itself.
        final Class<?> nfcLocationManagerClass = ReflectionUtils.getClassByName(ReflectionUtils.CLASS_NFC_LOCATION_MANAGER, false);

        if (nfcLocationManagerClass == null) {
            LogUtils.w(TAG, "Returning UNKNOWN, because ReadID-UI NFC dependency is missing!");
            return NFCChipSupport.UNKNOWN;
        }

        if (context == null) {
            LogUtils.w(TAG, "Returning UNKNOWN, because context is null!");
            return NFCChipSupport.UNKNOWN;
        }

        if (documentInfo == null) {
            LogUtils.w(TAG, "Returning UNKNOWN, because documentInfo is null!");
            return NFCChipSupport.UNKNOWN;
        }

        final nl.galtatia.mrtd.model.NFCChipSupport nfcChipSupport;

        // An EDL version selects the driver's-license lookup; otherwise birth and expiry dates are
        // passed, even if they are null.
        if (documentInfo.getEDLVersion() != null) {
            nfcChipSupport = new NFCLocationManager(context)
                    .getDocNFCChipSupport(documentInfo.getDocumentCode(), documentInfo.getIssuingCountry(), documentInfo.getEDLVersion());
        } else {
            nfcChipSupport = new NFCLocationManager(context)
                    .getDocNFCChipSupport(documentInfo.getDocumentCode(), documentInfo.getIssuingCountry(), documentInfo.getDateOfBirth(), documentInfo.getDateOfExpiry());
        }

        return convertChipSupport(documentInfo, nfcChipSupport);
    }

    public static void getNFCChipSupport(final Context context, final ReadIDSession readIDSession, final DocumentInfo documentInfo, final ResultCallback resultCallback) {
        final Class<?> nfcLocationManagerClass = ReflectionUtils.getClassByName(ReflectionUtils.CLASS_NFC_LOCATION_MANAGER, false);

        // All four checks share one branch so resultCallback is called exactly once with UNKNOWN;
        // the log names only the first null found, in this order. resultCallback itself must not
        // be null.
        if (nfcLocationManagerClass == null || context == null || readIDSession == null || documentInfo == null) {

            if (nfcLocationManagerClass == null) {
                LogUtils.w(TAG, "Returning UNKNOWN, because ReadID-UI NFC dependency is missing!");
            } else if (context == null) {
                LogUtils.w(TAG, "Returning UNKNOWN, because context is null!");
            } else if (readIDSession == null) {
                LogUtils.w(TAG, "Returning UNKNOWN, because readIDSession is null!");
            } else {
                LogUtils.w(TAG, "Returning UNKNOWN, because documentInfo is null!");
            }

            resultCallback.onResult(NFCChipSupport.UNKNOWN);

            return;
        }

        // Unlike the deprecated variant, this manager is built with the session, and its answer
        // arrives through a callback instead of a return value.
        final NFCLocationManager nfcLocationManager = new NFCLocationManager(context, readIDSession);

        if (documentInfo.getEDLVersion() != null) {
            nfcLocationManager.getDocNFCChipSupport(
                    documentInfo.getDocumentCode(),
                    documentInfo.getIssuingCountry(),
                    documentInfo.getEDLVersion(),
                    nfcChipSupport -> resultCallback.onResult(convertChipSupport(documentInfo, nfcChipSupport)));
        } else {
            nfcLocationManager.getDocNFCChipSupport(
                    documentInfo.getDocumentCode(),
                    documentInfo.getIssuingCountry(),
                    documentInfo.getDateOfBirth(),
                    documentInfo.getDateOfExpiry(),
                    nfcChipSupport -> resultCallback.onResult(convertChipSupport(documentInfo, nfcChipSupport)));
        }
    }

}
