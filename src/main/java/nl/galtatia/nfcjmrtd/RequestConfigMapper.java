/*
 * Copies the options of an MRTDReadRequest onto an existing MRTDConfiguration. Along the way it
 * turns the allowed FID list into a sorted list without duplicates, and it works out an access
 * control priority from the chosen option and the PACE flag. Two package-visible helpers convert
 * the builder's access control and extended length enums into the model enums. Each conversion
 * returns null when given null or a value it does not list.
 */
package nl.galtatia.nfcjmrtd;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nl.galtatia.mrtd.model.AccessControlPreference;
import nl.galtatia.mrtd.model.ExtendedLengthAPDUPreference;
import nl.galtatia.mrtd.model.MRTDConfiguration;

/**
 * This class uses the options set in a MRTDReadRequest object to set options in the MRTDConfiguration
 * object.
 */
class RequestConfigMapper {

    /**
     * Apply request settings to given configuration
     *
     * @param request request to apply
     * @param configuration configuration to update
     * @return updated configuration
     */
    @NonNull
    MRTDConfiguration applyRequest(@NonNull MRTDReadRequest request, @NonNull MRTDConfiguration configuration) {
        // The passed configuration is changed in place and the same instance is returned. Each
        // setter runs unconditionally, so whatever the request holds, including defaults, replaces
        // the earlier value.
        configuration.setAAEnabled(request.isAAEnabled());
        // A null or empty list becomes null. Otherwise duplicates are dropped and the rest sorted,
        // e.g. [0x0102, 0x0101, 0x0102] becomes [0x0101, 0x0102].
        configuration.setAllowedFIDs(sortedUniqueFIDs(request.getAllowedFIDs()));
        configuration.setBACByDefaultEnabled(request.isBACByDefaultEnabled());
        configuration.setCSCAKeyStoreType(request.getCSCAKeyStoreType());
        configuration.setDebugModeEnabled(request.isDebugModeEnabled());
        configuration.setDocumentType(request.getDocumentType());
        configuration.setDSCSEnabled(request.isDSCSEnabled());
        configuration.setEACCAEnabled(request.isEACCAEnabled());
        configuration.setExtendedLengthAPDUEnabled(request.isExtendedLengthAPDUEnabled());
        configuration.setExtendedLengthMaxBufferBlockSize(request.getExtendedLengthMaxBufferBlockSize());
        configuration.setNFCMinimalIsoDepTimeout(request.getNFCMinimalIsoDepTimeout());
        configuration.setNFCReaderModePresenceCheckDelay(request.getNFCReaderModePresenceCheckDelay());
        configuration.setPACEEnabled(request.isPACEEnabled());
        // The priority depends on both the option and request.isPACEEnabled(), so it is derived
        // from the same flag set on the line before.
        configuration.setAccessControlPriority(toAccessControlPriority(request.getAccessControlOption(), request.isPACEEnabled()));
        return configuration;
    }

    @Nullable
    private MRTDConfiguration.AccessControlPriority toAccessControlPriority(@Nullable MRTDReadRequestBuilder.AccessControlOption accessControlOption, boolean paceEnabled) {
        // With no option given, no priority is set, and the configuration's priority becomes null.
        if (accessControlOption == null) {
            return null;
        }

        switch (accessControlOption) {
            case BAC_ONLY:
                return MRTDConfiguration.AccessControlPriority.BAC;
            case PACE_ONLY:
                return MRTDConfiguration.AccessControlPriority.PACE;
            case BAC_PREFERRED:
            case PACE_PREFERRED:
            case AUTO:
            default:
                // For the preferred options and AUTO, only the PACE flag picks the order. For
                // example, PACE_PREFERRED with paceEnabled false yields BAC_PACE.
                return paceEnabled ? MRTDConfiguration.AccessControlPriority.PACE_BAC : MRTDConfiguration.AccessControlPriority.BAC_PACE;
        }
    }

    @Nullable
    private List<Short> sortedUniqueFIDs(@Nullable List<Short> fids) {
        if (fids == null || fids.isEmpty()) {
            return null;
        }

        // The HashSet drops duplicates but loses the input order, hence the sort. Short's natural
        // order is signed, so a FID such as (short) 0x8000 is negative and sorts before 0x0101.
        Set<Short> set = new HashSet<>(fids);
        List<Short> list = new ArrayList<>(set);
        Collections.sort(list);
        return list;
    }

    @Nullable
    @VisibleForTesting
    AccessControlPreference toAccessControlPreference(@Nullable MRTDReadRequestBuilder.AccessControlOption accessControlOption) {
        if (accessControlOption == null) {
            return null;
        }

        // Constants are mapped one to one by name. The default branch returns null for any
        // constant not listed here.
        switch (accessControlOption) {
            case AUTO:
                return AccessControlPreference.AUTO;
            case BAC_ONLY:
                return AccessControlPreference.BAC_ONLY;
            case PACE_ONLY:
                return AccessControlPreference.PACE_ONLY;
            case BAC_PREFERRED:
                return AccessControlPreference.BAC_PREFERRED;
            case PACE_PREFERRED:
                return AccessControlPreference.PACE_PREFERRED;
            default:
                return null;
        }
    }

    @Nullable
    @VisibleForTesting
    ExtendedLengthAPDUPreference toExtendedLengthAPDUPreference(@Nullable MRTDReadRequestBuilder.ExtendedLengthAPDUPreference extendedLengthAPDUPreference) {
        if (extendedLengthAPDUPreference == null) {
            return null;
        }

        // AUTO and DISABLED map to the model constants of the same name, and any other constant
        // maps to null.
        switch (extendedLengthAPDUPreference) {
            case AUTO:
                return ExtendedLengthAPDUPreference.AUTO;
            case DISABLED:
                return ExtendedLengthAPDUPreference.DISABLED;
            default:
                return null;
        }
    }
}
