/*
 * Copies session-model objects from nl.galtatia.mrtd.model into their nl.galtatia.logging.data
 * counterparts, field by field. Each non-private from overload returns an empty Optional for null
 * input and otherwise a new node; model enums are stored as their constant names through
 * ProjectionSupport.toName, so the log tree holds strings. The NFC projection goes deepest: it
 * also converts attempts, per-phase performance metrics and per-phase status-code counts, using
 * the private helpers and getStatusCodeCounts. The class keeps no mutable state and is shared
 * through create.
 */
package nl.galtatia.logging;

import java.util.List;

import nl.galtatia.logging.data.App;
import nl.galtatia.logging.data.ChipType;
import nl.galtatia.logging.data.DeviceInfo;
import nl.galtatia.logging.data.DocumentMetadata;
import nl.galtatia.logging.data.Lib;
import nl.galtatia.logging.data.MRTDConfigurationPreferences;
import nl.galtatia.logging.data.NFC;
import nl.galtatia.logging.data.NFCAttempt;
import nl.galtatia.logging.data.NFCCommunicationStatusCodeCount;
import nl.galtatia.logging.data.NFCCommunicationStatusCodeCounts;
import nl.galtatia.logging.data.NFCPerformanceMetric;
import nl.galtatia.logging.data.NFCPerformanceMetrics;
import nl.galtatia.logging.data.api.APICall;

/**
 * Projects the environment, NFC and metadata parts of the session model onto the log tree.
 */
public class MiscProjector {
    /**
     * The package-private constructor accepts any ProjectionSupport; create always hands out this
     * instance.
     */
    private static final MiscProjector INSTANCE = new MiscProjector(ProjectionSupport.create());
    private final ProjectionSupport projectionSupport;

    MiscProjector(final ProjectionSupport projectionSupport) {
        this.projectionSupport = projectionSupport;
    }

    public static MiscProjector create() {
        return INSTANCE;
    }

    /**
     * The status-code counts of the NFC node, attached first when missing.
     */
    NFCCommunicationStatusCodeCounts getStatusCodeCounts(final NFC nfc) {
        // Creates and attaches the counts node on first use, so callers can add to its lists
        // without a null check; later calls return that same node. The NFC node itself must not be
        // null.
        NFCCommunicationStatusCodeCounts counts = nfc.getNfcCommunicationStatusCodeCounts();
        if (counts == null) {
            counts = new NFCCommunicationStatusCodeCounts();
            nfc.setNfcCommunicationStatusCodeCounts(counts);
        }
        return counts;
    }

    /**
     * Unlike getStatusCodeCounts this creates nothing, so it returns null when the model node has
     * no counts.
     */
    nl.galtatia.mrtd.model.NFCCommunicationStatusCodeCounts getModelStatusCodeCounts(final nl.galtatia.mrtd.model.NFC nfc) {
        return nfc.getNfcCommunicationStatusCodeCounts();
    }

    Optional<ChipType> fromChipType(final nl.galtatia.mrtd.model.ChipType chipType) {
        if (chipType == null) {
            return Optional.empty();
        }
        // Each model constant maps by meaning to one log constant; any constant not listed falls
        // to UNKNOWN, so a non-null input never yields an empty result.
        switch (chipType) {
        case IsoDep:
            return Optional.of(ChipType.ISO_DEP);
        case MifareClassic:
            return Optional.of(ChipType.MIFARE_CLASSIC);
        case MifareUltralight:
            return Optional.of(ChipType.MIFARE_ULTRA_LIGHT);
        case Ndef:
            return Optional.of(ChipType.NDEF);
        case NdefFormatable:
            return Optional.of(ChipType.NDEF_FORMATABLE);
        case NfcA:
            return Optional.of(ChipType.NFC_A);
        case NfcB:
            return Optional.of(ChipType.NFC_B);
        case NfcBarcode:
            return Optional.of(ChipType.NFC_BARCODE);
        case NfcF:
            return Optional.of(ChipType.NFC_F);
        case NfcV:
            return Optional.of(ChipType.NFC_V);
        default:
            return Optional.of(ChipType.UNKNOWN);
        }
    }

    Optional<APICall> from(final nl.galtatia.mrtd.model.api.APICall apiCall) {
        if (apiCall == null) {
            return Optional.empty();
        }
        // Only duration and timeout are carried over into the log call node.
        final APICall result = new APICall();
        result.setDuration(apiCall.getDuration());
        result.setTimeout(apiCall.getTimeout());
        return Optional.of(result);
    }

    Optional<App> from(final nl.galtatia.mrtd.model.App app) {
        if (app == null) {
            return Optional.empty();
        }
        final App result = new App();
        result.setPackageName(app.getPackageName());
        result.setAppVersion(app.getAppVersion());
        result.setCustomerName(app.getCustomerName());
        return Optional.of(result);
    }

    Optional<DeviceInfo> from(final nl.galtatia.mrtd.model.DeviceInfo deviceInfo) {
        if (deviceInfo == null) {
            return Optional.empty();
        }
        final DeviceInfo result = new DeviceInfo();
        result.setBrand(deviceInfo.getBrand());
        result.setManufacturer(deviceInfo.getManufacturer());
        result.setModel(deviceInfo.getModel());
        result.setOSVersion(deviceInfo.getOSVersion());
        result.setPlatform(deviceInfo.getPlatform());
        result.setExtendedLengthApduSupported(deviceInfo.getExtendedLengthApduSupported());
        result.setMaxTransceiveLength(deviceInfo.getMaxTransceiveLength());
        return Optional.of(result);
    }

    Optional<Lib> from(final nl.galtatia.mrtd.model.Lib lib) {
        if (lib == null) {
            return Optional.empty();
        }
        final Lib result = new Lib();
        result.setCoreVersion(lib.getCoreVersion());
        result.setNfcVersion(lib.getNFCVersion());
        result.setOcrVersion(lib.getOCRVersion());
        result.setMobileCountryCode(lib.getMobileCountryCode());
        // Without preferences the log Lib gets no preferences node at all, rather than one with
        // null fields.
        final nl.galtatia.mrtd.model.MRTDConfigurationPreferences preferences = lib.getMRTDConfigurationPreferences();
        if (preferences != null) {
            final MRTDConfigurationPreferences logPreferences = new MRTDConfigurationPreferences();
            // Both preferences are enums and are stored by constant name, or null when unset.
            logPreferences.setAccessControlPreference(projectionSupport.toName(preferences.getAccessControlPreference()));
            logPreferences.setExtendedLengthAPDUPreference(projectionSupport.toName(preferences.getExtendedLengthAPDUPreference()));
            result.setMRTDConfigurationPreferences(logPreferences);
        }
        return Optional.of(result);
    }

    Optional<NFC> from(final nl.galtatia.mrtd.model.NFC nfc) {
        if (nfc == null) {
            return Optional.empty();
        }
        final NFC result = new NFC();
        result.setFindTime(nfc.getFindTime());
        result.setReadTime(nfc.getReadTime());
        result.setReadAttempts(nfc.getReadAttempts());
        result.setNFCTypeA(nfc.getNFCTypeA());
        result.setNFCTypeB(nfc.getNFCTypeB());
        result.setExtendedLengthFallbackTriggered(nfc.isExtendedLengthFallbackTriggered());
        // Tag technologies are converted only when the list exists, leaving the field unset
        // otherwise.
        if (nfc.getTagTechnology() != null) {
            result.setTagTechnology(nfc.getTagTechnology().toArray(new String[0]));
        }
        // Both timestamp lists are converted in order into long arrays, one element per Long.
        result.setTagFoundTimestamps(toArray(nfc.getTagFoundTimestamps()));
        result.setTagLostTimestamps(toArray(nfc.getTagLostTimestamps()));
        // Attempts are appended to the new node's list in model order, with the access-control
        // priority stored by name.
        for (final nl.galtatia.mrtd.model.NFCAttempt attempt : nfc.getAttempts()) {
            result.getAttempts().add(NFCAttempt.of(
                projectionSupport.toName(attempt.getAccessControlPriority()),
                attempt.getExtendedLengthEnabled(), attempt.getTimestamp()
            ));
        }
        final nl.galtatia.mrtd.model.NFCPerformanceMetrics metrics = nfc.getNfcPerformanceMetrics();
        if (metrics != null) {
            final NFCPerformanceMetrics logMetrics = new NFCPerformanceMetrics();
            // Each phase goes through the private metric converter, so a phase missing in the
            // model stays null in the log metrics.
            logMetrics.setAccessControl(from(metrics.getAccessControl()));
            logMetrics.setDocument(from(metrics.getDocument()));
            logMetrics.setLdsBuffering(from(metrics.getLdsBuffering()));
            logMetrics.setVerification(from(metrics.getVerification()));
            result.setNfcPerformanceMetrics(logMetrics);
        }
        final nl.galtatia.mrtd.model.NFCCommunicationStatusCodeCounts counts = nfc.getNfcCommunicationStatusCodeCounts();
        if (counts != null) {
            // getStatusCodeCounts attaches a fresh counts node to the new NFC node; copy then
            // appends to its four phase lists.
            final NFCCommunicationStatusCodeCounts logCounts = getStatusCodeCounts(result);
            copy(counts.getAccessControl(), logCounts.getAccessControl());
            copy(counts.getDocument(), logCounts.getDocument());
            copy(counts.getLdsBuffering(), logCounts.getLdsBuffering());
            copy(counts.getVerification(), logCounts.getVerification());
        }
        return Optional.of(result);
    }

    Optional<DocumentMetadata> from(final nl.galtatia.mrtd.model.DocumentMetadata documentMetadata) {
        if (documentMetadata == null) {
            return Optional.empty();
        }
        final DocumentMetadata result = new DocumentMetadata();
        result.setCreationTimestamp(documentMetadata.getCreationTimestamp());
        result.setSource(projectionSupport.toName(documentMetadata.getSource()));
        result.setExtendedLengthAPDUFallbackSupport(documentMetadata.getExtendedLengthAPDUFallbackSupport());
        result.setNfcChipSupport(projectionSupport.toName(documentMetadata.getNfcChipSupport()));
        // Chip support, read location and limitation are model enums stored as their constant
        // names.
        result.setNfcReadLocation(projectionSupport.toName(documentMetadata.getNfcReadLocation()));
        result.setAccessControlLimitation(projectionSupport.toName(documentMetadata.getAccessControlLimitation()));
        return Optional.of(result);
    }

    /**
     * A missing phase metric maps to null so the caller can set it directly; the seven values go
     * to NFCPerformanceMetric.of in the order that factory takes them.
     */
    private NFCPerformanceMetric from(final nl.galtatia.mrtd.model.NFCPerformanceMetric metric) {
        if (metric == null) {
            return null;
        }
        return NFCPerformanceMetric.of(
            metric.getApduEventCount(), metric.getBytesReceived(), metric.getBytesSent(), metric.getDuration(),
            metric.getMaxCommandAPDUSize(), metric.getMaxResponseAPDUSize(), metric.getReaderStatus()
        );
    }

    /**
     * Unboxes each Long in list order; an empty list gives an empty array.
     */
    private long[] toArray(final List<Long> timestamps) {
        final long[] result = new long[timestamps.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = timestamps.get(i);
        }
        return result;
    }

    /**
     * Appends one log count per model count, keeping status code, count and order; entries already
     * in the target list stay in front.
     */
    private void copy(
        final List<nl.galtatia.mrtd.model.NFCCommunicationStatusCodeCount> from,
        final List<NFCCommunicationStatusCodeCount> to
    ) {
        for (final nl.galtatia.mrtd.model.NFCCommunicationStatusCodeCount count : from) {
            to.add(NFCCommunicationStatusCodeCount.of(count.getStatusCode(), count.getCount()));
        }
    }
}
