/*
 * Converts a ReadIDSession and the model objects nested in it into an org.json tree, wrapped under
 * a "session" key. readIdSessionToJson is the entry point; it calls one converter per section, and
 * each converter calls smaller ones for its own children, so the JSON nesting mirrors the model's
 * nesting. Every converter returns null for a null input, and several also return null when their
 * content is empty, leaving JsonUtils.put or putNested to decide how that null lands in the
 * parent. A SessionConfig flows down to the OCR parts to decide whether MRZ data is written, and a
 * ConnectorConfiguration flows to the MRTD configuration to add connector settings. No state is
 * shared apart from a logger used when a dimension cannot be formatted.
 */
package nl.galtatia.iddoc.connector.model;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.galtatia.iddoc.connector.api.ConnectorConfiguration;
import nl.galtatia.mrtd.model.API;
import nl.galtatia.mrtd.model.App;
import nl.galtatia.mrtd.model.Chip;
import nl.galtatia.mrtd.model.ChipType;
import nl.galtatia.mrtd.model.DeviceInfo;
import nl.galtatia.mrtd.model.Dimension;
import nl.galtatia.mrtd.model.DocumentMetadata;
import nl.galtatia.mrtd.model.ExceptionLogItem;
import nl.galtatia.mrtd.model.Feature;
import nl.galtatia.mrtd.model.Features;
import nl.galtatia.mrtd.model.Lib;
import nl.galtatia.mrtd.model.MRTDConfiguration;
import nl.galtatia.mrtd.model.MRTDConfigurationPreferences;
import nl.galtatia.mrtd.model.MRZType;
import nl.galtatia.mrtd.model.NFC;
import nl.galtatia.mrtd.model.NFCAttempt;
import nl.galtatia.mrtd.model.NFCCommunicationStatusCodeCount;
import nl.galtatia.mrtd.model.NFCCommunicationStatusCodeCounts;
import nl.galtatia.mrtd.model.NFCPerformanceMetric;
import nl.galtatia.mrtd.model.NFCPerformanceMetrics;
import nl.galtatia.mrtd.model.NFCSession;
import nl.galtatia.mrtd.model.OCRConfiguration;
import nl.galtatia.mrtd.model.OCRSession;
import nl.galtatia.mrtd.model.QualityCriteria;
import nl.galtatia.mrtd.model.QualityCriterion;
import nl.galtatia.mrtd.model.ReadIDSession;
import nl.galtatia.mrtd.model.Rect;
import nl.galtatia.mrtd.model.VIZ;
import nl.galtatia.mrtd.model.VIZCapture;
import nl.galtatia.mrtd.model.VIZCaptureRequest;
import nl.galtatia.mrtd.model.VIZCaptureResult;
import nl.galtatia.mrtd.model.VIZImage;
import nl.galtatia.mrtd.model.VIZImages;
import nl.galtatia.mrtd.model.VIZOCRSession;
import nl.galtatia.mrtd.model.VIZQRCodeSession;
import nl.galtatia.mrtd.model.api.APICall;
import nl.galtatia.mrtd.model.api.Metadata;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All methods are static and keep no state between calls, so they need no setup and can be called
 * in any order.
 */
public class ClientServerReadIDSessionSerializer {

    /**
     * Shared java.util.logging logger under the "nl.galtatia" name; only dimensionAsString writes
     * to it, at SEVERE, when a dimension is missing or incomplete.
     */
    private static final java.util.logging.Logger logger = Logger.getLogger("nl.galtatia");


    /**
     * Builds the NFC reading summary: find and read times, lost and found tag timestamp lists, tag
     * technologies, the extended-length fallback flag, per-phase performance metrics, status code
     * counts and the list of attempts. A null input gives null, so the caller's put decides how an
     * absent NFC block is recorded.
     */
    static JSONObject nfcToJson(NFC nfc) throws JSONException {
        if (nfc == null) {
            return null;
        }
        JSONObject jout = new JSONObject();
        JsonUtils.put(jout, "findTime", nfc.getFindTime());
        // Nested objects and arrays go through putNested while scalars use put;
        // performanceMetricsToJson builds its object whenever metrics exist, even if every phase
        // inside is null.
        JsonUtils.putNested(jout, "nfcPerformanceMetrics", performanceMetricsToJson(nfc.getNfcPerformanceMetrics()));
        JsonUtils.put(jout, "NFCTypeA", nfc.getNFCTypeA());
        JsonUtils.put(jout, "NFCTypeB", nfc.getNFCTypeB());
        JsonUtils.put(jout, "readTime", nfc.getReadTime());
        JsonUtils.putNested(jout, "tagLostTimestamps", JsonUtils.toJsonArray(nfc.getTagLostTimestamps()));
        JsonUtils.putNested(jout, "tagFoundTimestamps", JsonUtils.toJsonArray(nfc.getTagFoundTimestamps()));
        JsonUtils.put(jout, "tagTechnology", JsonUtils.toJsonArray(nfc.getTagTechnology()));
        JsonUtils.put(jout, "extendedLengthFallBackTriggered", nfc.isExtendedLengthFallbackTriggered());
        // statusCodeCountsToJson returns null rather than an empty object when none of the four
        // phases has any counts, so this value can be null even when the counts object itself
        // exists.
        JsonUtils.putNested(jout, "nfcCommunicationStatusCodeCounts", statusCodeCountsToJson(nfc.getNfcCommunicationStatusCodeCounts()));

        // Add attempt information to nfc
        JsonUtils.putNested(jout, "attempts", attemptsToJson(nfc.getAttempts()));

        return jout;

    }

    /**
     * Turns each attempt into an object holding its access control priority as text, the
     * extended-length flag and the timestamp. It writes with JSONObject.put directly, and toString
     * is called without a check, so each list element and its access control priority must be
     * non-null. An empty list gives an empty array, while a null list gives null.
     */
    private static JSONArray attemptsToJson(List<NFCAttempt> nfcAttempts) throws JSONException {
        if (nfcAttempts == null) {
            return null;
        }

        JSONArray jsonArray = new JSONArray();
        for (NFCAttempt nfcAttempt: nfcAttempts) {
            JSONObject attempt = new JSONObject();
            attempt.put("accessControlPriority", nfcAttempt.getAccessControlPriority().toString());
            attempt.put("extendedLengthEnabled", nfcAttempt.getExtendedLengthEnabled());
            attempt.put("timestamp", nfcAttempt.getTimestamp());
            jsonArray.put(attempt);
        }
        return jsonArray;

    }

    /**
     * Formats a dimension as width, "x", height; for example, width 1920 and height 1080 give
     * "1920x1080". A null dimension, or a null width or height, is logged at SEVERE and yields
     * null instead of throwing, so callers such as vizCaptureResultToJson and
     * ocrConfigurationToJson must accept a null string.
     */
    public static String dimensionAsString(Dimension dimension) {
        if (dimension != null) {
            Integer width = dimension.getWidth();
            Integer height = dimension.getHeight();
            if (width == null || height == null) {
                logger.log(Level.SEVERE, "Invalid dimension, width or height is null");
            } else {
                // Both values were checked non-null above, so the concatenation never prints the
                // text "null".
                return dimension.getWidth() + "x" + dimension.getHeight();
            }
        } else {
            logger.log(Level.SEVERE, "Dimension is null");
        }

        return null;
    }

    /**
     * Builds one object with four phase entries: access control, document, LDS buffering and
     * verification, each produced by performanceMetricToJson. A missing phase becomes a null
     * passed to JsonUtils.put.
     */
    static JSONObject performanceMetricsToJson(NFCPerformanceMetrics metrics) throws JSONException {
        if (metrics == null) {
            return null;
        }
        JSONObject jout = new JSONObject();
        JsonUtils.put(jout, "accessControl", performanceMetricToJson(metrics.getAccessControl()));
        JsonUtils.put(jout, "document", performanceMetricToJson(metrics.getDocument()));
        JsonUtils.put(jout, "ldsBuffering", performanceMetricToJson(metrics.getLdsBuffering()));
        JsonUtils.put(jout, "verification", performanceMetricToJson(metrics.getVerification()));
        return jout;
    }

    /**
     * Copies the per-phase counters: APDU event count, bytes sent and received, duration, largest
     * command and response APDU sizes, and reader status. No totals or derived values are computed
     * here.
     */
    static JSONObject performanceMetricToJson(NFCPerformanceMetric metric) throws JSONException {
        if (metric == null) {
            return null;
        }
        JSONObject jout = new JSONObject();
        JsonUtils.put(jout, "apduEventCount", metric.getApduEventCount());
        JsonUtils.put(jout, "bytesReceived", metric.getBytesReceived());
        JsonUtils.put(jout, "bytesSent", metric.getBytesSent());
        JsonUtils.put(jout, "duration", metric.getDuration());
        JsonUtils.put(jout, "maxCommandAPDUSize", metric.getMaxCommandAPDUSize());
        JsonUtils.put(jout, "maxResponseAPDUSize", metric.getMaxResponseAPDUSize());
        JsonUtils.put(jout, "readerStatus", metric.getReaderStatus());
        return jout;
    }

    /**
     * All four phases are converted before anything is decided, because whether the whole object
     * is empty depends on all four arrays. Example: if only the verification list holds one count
     * and the other three lists are empty, those three convert to null, the check below fails, and
     * an object carrying just the verification array is returned.
     */
    static JSONObject statusCodeCountsToJson(NFCCommunicationStatusCodeCounts counts) throws JSONException {
        if (counts == null) {
            return null;
        }

        JSONArray accessControl = statusCodeCountListToJson(counts.getAccessControl());
        JSONArray ldsBuffering = statusCodeCountListToJson(counts.getLdsBuffering());
        JSONArray verification = statusCodeCountListToJson(counts.getVerification());
        JSONArray document = statusCodeCountListToJson(counts.getDocument());

        // The object is dropped only when JsonUtils.isEmpty holds for all four arrays; one
        // non-empty phase keeps the whole object.
        if (JsonUtils.isEmpty(accessControl) && JsonUtils.isEmpty(ldsBuffering) && JsonUtils.isEmpty(verification) && JsonUtils.isEmpty(document)) {
            return null;
        }

        JSONObject jout = new JSONObject();
        JsonUtils.putNested(jout, "accessControl", accessControl);
        JsonUtils.putNested(jout, "ldsBuffering", ldsBuffering);
        JsonUtils.putNested(jout, "verification", verification);
        // The method returns whatever putNested gives back after adding the last entry, rather
        // than returning jout directly.
        return JsonUtils.putNested(jout, "document", document);
    }

    /**
     * Null and empty collections both give null rather than an empty array. Items whose converted
     * object JsonUtils.isEmpty reports as empty are skipped, and if every item is skipped the
     * result is null again, so a non-null return always holds at least one entry. Example: three
     * counts of which one converts to an empty object yield an array of two.
     */
    static JSONArray statusCodeCountListToJson(Collection<NFCCommunicationStatusCodeCount> list) throws JSONException {
        if (list == null) {
            return null;
        }
        if (list.isEmpty()) {
            return null;
        }
        JSONArray jout = new JSONArray();
        for (NFCCommunicationStatusCodeCount item : list) {
            JSONObject itemJson = statusCodeCountToJson(item);
            if (!JsonUtils.isEmpty(itemJson)) {
                jout.put(itemJson);
            }
        }
        if (jout.length() == 0) {
            return null;
        }
        return jout;
    }

    /**
     * Writes the count and status code pair, returning what JsonUtils.put gives back after adding
     * statusCode. A null item gives null, which the list converter then tests with
     * JsonUtils.isEmpty.
     */
    static JSONObject statusCodeCountToJson(NFCCommunicationStatusCodeCount item) throws JSONException {
        if (item == null) {
            return null;
        }
        JSONObject jout = new JSONObject();
        JsonUtils.put(jout, "count", item.getCount());
        return JsonUtils.put(jout, "statusCode", item.getStatusCode());
    }

    /**
     * Maps the exception log to one object per entry with level, category, message, stack trace
     * and timestamp. Null or empty logs give null, so no empty array is produced. Elements must be
     * non-null because their getters are called without a check.
     */
    static JSONArray exceptionLogToJson(List<ExceptionLogItem> exceptions) throws JSONException {
        if (exceptions == null) {
            return null;
        }
        if (exceptions.isEmpty()) {
            return null;
        }
        JSONArray jout = new JSONArray();
        for (ExceptionLogItem exception : exceptions) {
            JSONObject exceptionJson = new JSONObject();
            JsonUtils.put(exceptionJson, "level", exception.getLevel());
            JsonUtils.put(exceptionJson, "category", exception.getCategory());
            JsonUtils.put(exceptionJson, "message", exception.getMessage());
            JsonUtils.put(exceptionJson, "stackTrace", exception.getStackTrace());
            JsonUtils.put(exceptionJson, "timestamp", exception.getTimestamp());
            jout.put(exceptionJson);
        }
        return jout;
    }

    /**
     * Emits metadata only when at least one of the six fields is set; with all six null it returns
     * null rather than an empty object. The four enum fields go through enumName, so they appear
     * as their declared constant names.
     */
    static JSONObject documentMetadataToJson(DocumentMetadata documentMetadata) throws JSONException {
        if (documentMetadata == null) {
            return null;
        }

        // This condition lists the same six fields written below. A field added to the output but
        // not to this check would cause metadata holding only that field to be dropped.
        if (documentMetadata.getAccessControlLimitation() != null ||
                documentMetadata.getExtendedLengthAPDUFallbackSupport() != null ||
                documentMetadata.getNfcReadLocation() != null ||
                documentMetadata.getNfcChipSupport() != null ||
                documentMetadata.getCreationTimestamp() != null ||
                documentMetadata.getSource() != null) {

            JSONObject jout = new JSONObject();
            JsonUtils.put(jout, "extendedLengthAPDUFallbackSupport", documentMetadata.getExtendedLengthAPDUFallbackSupport());
            JsonUtils.put(jout, "accessControlLimitation", enumName(documentMetadata.getAccessControlLimitation()));
            JsonUtils.put(jout, "nfcReadLocation", enumName(documentMetadata.getNfcReadLocation()));
            JsonUtils.put(jout, "nfcChipSupport", enumName(documentMetadata.getNfcChipSupport()));
            JsonUtils.put(jout, "source", enumName(documentMetadata.getSource()));
            JsonUtils.put(jout, "creationTimestamp", documentMetadata.getCreationTimestamp());
            return jout;
        }
        return null;
    }

    /**
     * Copies diligence, focus mode, scale mode and the default-correctness flag, then the allowed
     * sizes as "WxH" strings with null entries skipped. A null set leaves allowedSizes unset,
     * while an empty set writes an empty array, unlike the status code lists, which collapse empty
     * input to null.
     */
    static JSONObject ocrConfigurationToJson(OCRConfiguration ocrConfiguration) throws JSONException {
        if (ocrConfiguration == null) {
            return null;
        }
        JSONObject jout = new JSONObject();

        JsonUtils.put(jout, "diligence", ocrConfiguration.getDiligence());
        JsonUtils.put(jout, "focusMode", ocrConfiguration.getFocusMode());
        JsonUtils.put(jout, "scaleMode", ocrConfiguration.getScaleMode());
        JsonUtils.put(jout, "defaultCorrectnessCriterionUsed", ocrConfiguration.getDefaultCorrectnessCriterionUsed());

        Set<Dimension> allowedSizes = ocrConfiguration.getAllowedSizes();
        if (allowedSizes != null) {
            JSONArray array = new JSONArray();
            for (Dimension size : allowedSizes) {
                if (size != null) {
                    // size is guaranteed to be not null
                    array.put(dimensionAsString(size));
                }
            }
            JsonUtils.put(jout, "allowedSizes", array);
        }
        return jout;
    }

    /**
     * Uses name() rather than toString(), so the declared constant name is written even if an enum
     * overrides toString; a null enum gives null. Chip types and the top-level mrzType use
     * toString() instead, so their output follows any override.
     */
    static <E extends Enum<E>> String enumName(Enum<E> e) {
        return (e != null ? e.name() : null);
    }

    /**
     * Copies the five identifiers, then appends one entry per session section. The session itself
     * must be non-null because its getters are called without a check. The SessionConfig reaches
     * only the OCR session and the VIZ images, where it can suppress MRZ data, and the
     * ConnectorConfiguration reaches only the lib section.
     */
    static JSONObject readIdSessionToJson(ReadIDSession session, SessionConfig sessionConfig, ConnectorConfiguration configuration) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        JsonUtils.put(jsonObject, "clientId", session.getClientId());
        JsonUtils.put(jsonObject, "deviceId", session.getDeviceId());
        JsonUtils.put(jsonObject, "instanceId", session.getInstanceId());
        JsonUtils.put(jsonObject, "sessionId", session.getSessionId());
        JsonUtils.put(jsonObject, "opaqueId", session.getOpaqueId());

        JsonUtils.put(jsonObject, "nfcSession", nfcSessionToJson(session.getNFCSession()));
        JsonUtils.put(jsonObject, "ocrSession", ocrSessionToJson(session.getOCRSession(), sessionConfig));
        JsonUtils.put(jsonObject, "app", appToJson(session.getApp()));
        JsonUtils.put(jsonObject, "chip", chipToJson(session.getChip()));
        JsonUtils.put(jsonObject, "deviceInfo", deviceInfoToJson(session.getDeviceInfo()));
        JsonUtils.put(jsonObject, "lib", libToJson(session.getLib(), configuration));

        JsonUtils.put(jsonObject, "NFC", nfcToJson(session.getNFC()));
        JsonUtils.put(jsonObject, "exceptions", exceptionLogToJson(session.getExceptions()));
        JsonUtils.put(jsonObject, "documentMetadata", documentMetadataToJson(session.getDocumentMetadata()));
        JsonUtils.put(jsonObject, "viz", vizToJson(session.getViz()));
        JsonUtils.put(jsonObject, "vizImages", vizImagesToJson(session.getVIZImages(), sessionConfig));
        // Only the api section uses putNested at this level; every other section goes through put.
        JsonUtils.putNested(jsonObject, "api", apiToJson(session.getApi()));

        // The finished session object becomes the single "session" entry of an outer object, and
        // that wrapper is what the method returns. JSONObject.put is used directly here because
        // jsonObject is never null.
        JSONObject outerForTransfer = new JSONObject();

        outerForTransfer.put("session", jsonObject);

        return outerForTransfer;
    }

    /**
     * Only ClientServerNFCSession instances can be written, by having populateJSONObject fill an
     * empty object. Any other NFCSession implementation gives null, the same result as a missing
     * session, so its data is left out without an error.
     */
    static JSONObject nfcSessionToJson(NFCSession nfcSession) throws JSONException {
        if (nfcSession == null) {
            return null;
        } else if (!(nfcSession instanceof ClientServerNFCSession)) {
            return null;
        }

        ClientServerNFCSession clientServerNfcSession = (ClientServerNFCSession) nfcSession;
        JSONObject jout = new JSONObject();
        clientServerNfcSession.populateJSONObject(jout);

        return jout;
    }

    /**
     * Flat copy of the device properties: brand, manufacturer, model, OS version, platform,
     * extended-length APDU support and maximum transceive length.
     */
    static JSONObject deviceInfoToJson(DeviceInfo deviceInfo) throws JSONException {
        if (deviceInfo == null) {
            return null;
        }

        JSONObject jout = new JSONObject();

        JsonUtils.put(jout, "brand", deviceInfo.getBrand());
        JsonUtils.put(jout, "extendedLengthApduSupported", deviceInfo.getExtendedLengthApduSupported());
        JsonUtils.put(jout, "manufacturer", deviceInfo.getManufacturer());
        JsonUtils.put(jout, "maxTransceiveLength", deviceInfo.getMaxTransceiveLength());
        JsonUtils.put(jout, "model", deviceInfo.getModel());
        JsonUtils.put(jout, "OSVersion", deviceInfo.getOSVersion());
        JsonUtils.put(jout, "platform", deviceInfo.getPlatform());

        return jout;
    }

    /**
     * Writes the chip types as their toString() text, skipping null entries, plus the chip-read
     * and extended-length flags. A null type set leaves chipTypes unset, while an empty set writes
     * an empty array.
     */
    static JSONObject chipToJson(Chip chip) throws JSONException {

        if (chip == null) {
            return null;
        }

        JSONObject jout = new JSONObject();

        Set<ChipType> chipTypes = chip.getChipTypes();
        if (chipTypes != null) {
            JSONArray array = new JSONArray();
            for (ChipType chipType : chipTypes) {
                if (chipType != null) {
                    // chipType is guaranteed to be not null
                    array.put(chipType.toString());
                }
            }
            JsonUtils.put(jout, "chipTypes", array);
        }

        JsonUtils.put(jout, "chipRead", chip.getChipRead());
        JsonUtils.put(jout, "extendedLengthAPDUSupported", chip.getExtendedLengthAPDUSupported());

        return jout;
    }

    /**
     * Copies the app version, customer name and package name as given.
     */
    static JSONObject appToJson(App app) throws JSONException {

        if (app == null) {
            return null;
        }

        JSONObject jout = new JSONObject();

        JsonUtils.put(jout, "appVersion", app.getAppVersion());
        JsonUtils.put(jout, "customerName", app.getCustomerName());
        JsonUtils.put(jout, "packageName", app.getPackageName());

        return jout;
    }

    /**
     * A null SessionConfig counts as allowing OCR output; only a given config whose isOcrCommit
     * returns false suppresses the whole OCR session. Example: a session holding an MRZ, paired
     * with a config that returns false, gives null, so no MRZ is written under ocrSession.
     */
    static JSONObject ocrSessionToJson(OCRSession ocrSession, SessionConfig sessionConfig) throws JSONException {
        if (ocrSession == null) {
            return null;
        } else if (sessionConfig != null && !sessionConfig.isOcrCommit()) {
            return null;
        }

        JSONObject jout = new JSONObject();

        JsonUtils.put(jout, "mrz", ocrSession.getMRZ());

        MRZType mrzType = ocrSession.getMRZType();
        if (mrzType != null) {
            //mrzType is guaranteed to be not null
            JsonUtils.put(jout, "mrzType", mrzType.toString());
        }

        return jout;
    }

    /**
     * Copies the library versions, mobile country code and OCR configuration, then the MRTD
     * configuration and its preferences. The connector configuration is passed only to
     * mrtdConfigurationToJson.
     */
    static JSONObject libToJson(Lib lib, ConnectorConfiguration configuration) throws JSONException {
        if (lib == null) {
            return null;
        }

        JSONObject jout = new JSONObject();

        JsonUtils.put(jout, "coreVersion", lib.getCoreVersion());
        JsonUtils.put(jout, "mobileCountryCode", lib.getMobileCountryCode());
        JsonUtils.put(jout, "ocrVersion", lib.getOCRVersion());
        JsonUtils.put(jout, "nfcVersion", lib.getNFCVersion());
        JsonUtils.put(jout, "ocrConfiguration", ocrConfigurationToJson(lib.getOCRConfiguration()));

        JsonUtils.put(jout, "mobileCountryCode", lib.getMobileCountryCode());
        JsonUtils.put(jout, "ocrVersion", lib.getOCRVersion());
        JsonUtils.put(jout, "nfcVersion", lib.getNFCVersion());
        JsonUtils.put(jout, "mrtdConfiguration", mrtdConfigurationToJson(lib.getMRTDConfiguration(), configuration));
        JsonUtils.put(jout, "mrtdConfigurationPreferences", mrtdConfigurationPreferencesToJson(lib.getMRTDConfigurationPreferences()));

        return jout;
    }

    /**
     * Returns null when neither the extended-length APDU preference nor the access control
     * preference is set. Otherwise both are written by enum name, with an unset one passed as null
     * to JsonUtils.put.
     */
    static JSONObject mrtdConfigurationPreferencesToJson(MRTDConfigurationPreferences config) throws JSONException {
        if (config == null) {
            return null;
        }

        if (config.getExtendedLengthAPDUPreference() == null &&
                config.getAccessControlPreference() == null) {
            return null;
        }

        JSONObject jout = new JSONObject();

        JsonUtils.put(jout, "extendedLengthAPDUPreference", enumName(config.getExtendedLengthAPDUPreference()));
        JsonUtils.put(jout, "accessControlPreference", enumName(config.getAccessControlPreference()));
        return jout;
    }

    /**
     * Writes the MRTD reading configuration: the allowed FIDs; the AAEnabled, BACByDefaultEnabled,
     * DSCSEnabled, EACCAEnabled and PACEEnabled flags; the CSCA key store type; the document type;
     * the extended-length and NFC timing settings; and the access control priority.
     */
    static JSONObject mrtdConfigurationToJson(MRTDConfiguration mrtdConfiguration, ConnectorConfiguration configuration) throws JSONException {
        if (mrtdConfiguration == null) {
            return null;
        }
        JSONObject jout = new JSONObject();

        // Each FID is unboxed into a short in the loop, so the list must not hold null elements;
        // each value is stored as a JSON number. A null list leaves allowedFids unset, while an
        // empty list writes an empty array.
        List<Short> allowedList = mrtdConfiguration.getAllowedFIDs();
        if (allowedList != null) {
            JSONArray array = new JSONArray();
            for (short fid : mrtdConfiguration.getAllowedFIDs()) {
                array.put(fid);
            }
            JsonUtils.put(jout, "allowedFids", array);
        }

        JsonUtils.put(jout, "AAEnabled", mrtdConfiguration.getAAEnabled());
        JsonUtils.put(jout, "BACByDefaultEnabled", mrtdConfiguration.getBACByDefaultEnabled());

        // These values come from the connector configuration rather than the session, so the same
        // session serialized with and without a configuration differs only in these three keys.
        if (configuration != null) {
            // Only add the "clientServerXXX" settings when a connector configuration is given
            JsonUtils.put(jout, "clientServerBaseURL", configuration.getBaseURL());
            JsonUtils.put(jout, "clientServerHttpRetries", configuration.getHttpRetries());
            JsonUtils.put(jout, "clientServerHttpWaitPeriod", configuration.getHttpWaitPeriod());
        }

        JsonUtils.put(jout, "CSCAKeyStoreTypeName", mrtdConfiguration.getCSCAKeyStoreTypeName());
        JsonUtils.put(jout, "debugModeEnabled", mrtdConfiguration.getDebugModeEnabled());
        JsonUtils.put(jout, "extendedLengthAPDUEnabled", mrtdConfiguration.getExtendedLengthAPDUEnabled());
        JsonUtils.put(jout, "DSCSEnabled", mrtdConfiguration.getDSCSEnabled());
        JsonUtils.put(jout, "EACCAEnabled", mrtdConfiguration.getEACCAEnabled());
        JsonUtils.put(jout, "documentType", (mrtdConfiguration.getDocumentType() != null ? mrtdConfiguration.getDocumentType().toString() : null)); // Document type can be null
        JsonUtils.put(jout, "extendedLengthMaxBufferBlockSize", mrtdConfiguration.getExtendedLengthMaxBufferBlockSize());
        JsonUtils.put(jout, "NFCReaderModePresenceCheckDelay", mrtdConfiguration.getNFCReaderModePresenceCheckDelay());
        JsonUtils.put(jout, "PACEEnabled", mrtdConfiguration.getPACEEnabled());
        JsonUtils.put(jout, "NFCMinimalIsoDepTimeout", mrtdConfiguration.getNFCMinimalIsoDepTimeout());
        JsonUtils.put(jout, "accessControlPriority", mrtdConfiguration.getAccessControlPriority());

        return jout;
    }

    /**
     * Converts the front, back and custom capture records with the same vizCaptureToJson, so all
     * three share one shape; a missing side gives null.
     */
    static JSONObject vizToJson(VIZ viz) throws JSONException {
        if (viz == null) {
            return null;
        }
        JSONObject jout = new JSONObject();

        JsonUtils.put(jout, "front", vizCaptureToJson(viz.getFront()));
        JsonUtils.put(jout, "back", vizCaptureToJson(viz.getBack()));
        JsonUtils.put(jout, "custom", vizCaptureToJson(viz.getCustom()));

        return jout;
    }

    /**
     * Writes the allowed page configurations as strings, the failure cause under the "failureCase"
     * key, the cancellation value, and the completion, request and result records. Completion and
     * request are both converted by vizCaptureRequestToJson, so they share its field set.
     */
    static JSONObject vizCaptureToJson(VIZCapture vizCapture) throws JSONException {
        if (vizCapture == null) {
            return null;
        }
        JSONObject jout = new JSONObject();

        Set<String> allowedPageConfigurations = vizCapture.getAllowedPageConfigurations();
        // A null set leaves the key unset; entries are copied as given, without the null filter
        // used for allowed sizes and chip types.
        if (allowedPageConfigurations != null) {
            JSONArray array = new JSONArray();
            for (String allowedPageConfiguration : allowedPageConfigurations) {
                array.put(allowedPageConfiguration);
            }
            JsonUtils.put(jout, "allowedPageConfigurations", array);
        }

        JsonUtils.put(jout, "failureCase", vizCapture.getFailureCause());
        JsonUtils.put(jout, "cancelledAfter", vizCapture.getCancelledAfter());
        JsonUtils.put(jout, "completion", vizCaptureRequestToJson(vizCapture.getCompletion()));
        JsonUtils.put(jout, "request", vizCaptureRequestToJson(vizCapture.getRequest()));
        JsonUtils.put(jout, "result", vizCaptureResultToJson(vizCapture.getResult()));

        return jout;
    }

    /**
     * Copies the capture settings one-to-one: the require flags for sharp image, no glare, no
     * finger, MRZ, QR code and face image; the allow flags that relax them; the
     * allowManualCaptureAfter value; and the MRZ validation setting.
     */
    static JSONObject vizCaptureRequestToJson(VIZCaptureRequest vizCaptureRequest) throws JSONException {
        if (vizCaptureRequest == null) {
            return null;
        }
        JSONObject jout = new JSONObject();

        JsonUtils.put(jout, "description", vizCaptureRequest.getDescription());
        JsonUtils.put(jout, "requireSharpImage", vizCaptureRequest.getRequireSharpImage());
        JsonUtils.put(jout, "requireNoGlareOnDocument", vizCaptureRequest.getRequireNoGlareOnDocument());
        JsonUtils.put(jout, "requireNoFingerOnDocument", vizCaptureRequest.getRequireNoFingerOnDocument());
        JsonUtils.put(jout, "requireMRZ", vizCaptureRequest.getRequireMRZ());
        JsonUtils.put(jout, "requireQRCode", vizCaptureRequest.getRequireQRCode());
        JsonUtils.put(jout, "requireFaceImage", vizCaptureRequest.getRequireFaceImage());
        JsonUtils.put(jout, "allowLoweringQualityRequirements", vizCaptureRequest.getAllowLoweringQualityRequirements());
        JsonUtils.put(jout, "allowDisregardingMRZRequirement", vizCaptureRequest.getAllowDisregardingMRZRequirement());
        JsonUtils.put(jout, "allowDisregardingQRCodeRequirement", vizCaptureRequest.getAllowDisregardingQRCodeRequirement());
        JsonUtils.put(jout, "allowDisregardingFaceImageRequirement", vizCaptureRequest.getAllowDisregardingFaceImageRequirement());
        JsonUtils.put(jout, "allowManualCaptureAfter", vizCaptureRequest.getAllowManualCaptureAfter());
        JsonUtils.put(jout, "mrzValidation", vizCaptureRequest.getMrzValidation());

        return jout;
    }

    /**
     * Copies the page capture configuration name, the timing values, the full-resolution attempt
     * count and the file size. The dimension is formatted with dimensionAsString, which logs at
     * SEVERE and yields null when the dimension or one of its sides is missing.
     */
    static JSONObject vizCaptureResultToJson(VIZCaptureResult vizCaptureResult) throws JSONException {
        if (vizCaptureResult == null) {
            return null;
        }
        JSONObject jout = new JSONObject();

        JsonUtils.put(jout, "pageCaptureConfigurationName", vizCaptureResult.getPageCaptureConfigurationName());
        JsonUtils.put(jout, "documentFirstSeenAfter", vizCaptureResult.getDocumentFirstSeenAfter());
        JsonUtils.put(jout, "documentCapturedAfter", vizCaptureResult.getDocumentCapturedAfter());
        JsonUtils.put(jout, "numberOfFullResAttempts", vizCaptureResult.getNumberOfFullResAttempts());
        JsonUtils.put(jout, "fileSize", vizCaptureResult.getFileSize());
        JsonUtils.put(jout, "dimension", dimensionAsString(vizCaptureResult.getDimension()));

        return jout;
    }

    /**
     * Converts the front, back and custom images with the same helper and passes the SessionConfig
     * on, so each image's OCR session obeys the same commit rule as the top-level OCR session.
     */
    private static JSONObject vizImagesToJson(VIZImages vizImages, SessionConfig sessionConfig) throws JSONException {
        if (vizImages == null) {
            return null;
        }
        JSONObject jout = new JSONObject();

        JsonUtils.put(jout, "vizFront", vizImageToJson(vizImages.getFrontVizImage(), sessionConfig));
        JsonUtils.put(jout, "vizBack", vizImageToJson(vizImages.getBackVizImage(), sessionConfig));
        JsonUtils.put(jout, "vizCustom", vizImageToJson(vizImages.getCustomVizImage(), sessionConfig));

        return jout;
    }

    /**
     * Builds one image record: description, capture mode by enum name, quality criteria, detected
     * features, and the OCR and QR code sessions. Only the OCR part depends on SessionConfig; QR
     * code results are written regardless of it.
     */
    private static JSONObject vizImageToJson(VIZImage vizImage, SessionConfig sessionConfig) throws JSONException {
        if (vizImage == null) {
            return null;
        }
        JSONObject jout = new JSONObject();

        JsonUtils.put(jout, "description", vizImage.getDescription());
        JsonUtils.put(jout, "captureMode", enumName(vizImage.getCaptureMode()));
        JsonUtils.put(jout, "qualityCriteria", qualityCriteriaToJson(vizImage.getQualityCriteria()));
        JsonUtils.put(jout, "features", featuresToJson(vizImage.getFeatures()));
        JsonUtils.put(jout, "ocrSession", vizOcrSessionToJson(vizImage.getVIZOCRSession(), sessionConfig));
        JsonUtils.put(jout, "qrCodeSession", vizQrCodeSessionToJson(vizImage.getVIZQRCodeSession()));

        return jout;
    }

    /**
     * Writes three criteria, no finger, no glare and sharp image, each as a required flag plus a
     * result name.
     */
    private static JSONObject qualityCriteriaToJson(QualityCriteria qualityCriteria) throws JSONException {
        if (qualityCriteria == null) {
            return null;
        }
        JSONObject jout = new JSONObject();

        JsonUtils.put(jout, "noFinger", qualityCriterionToJson(qualityCriteria.getNoFinger()));
        JsonUtils.put(jout, "noGlare", qualityCriterionToJson(qualityCriteria.getNoGlare()));
        JsonUtils.put(jout, "sharpImage", qualityCriterionToJson(qualityCriteria.getSharpImage()));

        return jout;
    }

    /**
     * Pairs the required flag with the result's enum name; an unset result gives null.
     */
    private static JSONObject qualityCriterionToJson(QualityCriterion qualityCriterion) throws JSONException {
        if (qualityCriterion == null) {
            return null;
        }
        JSONObject jout = new JSONObject();

        JsonUtils.put(jout, "required", qualityCriterion.isRequired());
        JsonUtils.put(jout, "result", enumName(qualityCriterion.getResult()));

        return jout;
    }

    /**
     * Writes four features, face image, MRZ, QR code and document, all through featureToJson, each
     * with its rectangle, result name and required flag.
     */
    private static JSONObject featuresToJson(Features features) throws JSONException {
        if (features == null) {
            return null;
        }
        JSONObject jout = new JSONObject();

        JsonUtils.put(jout, "faceImage", featureToJson(features.getFaceImage()));
        JsonUtils.put(jout, "mrz", featureToJson(features.getMrz()));
        JsonUtils.put(jout, "qrCode", featureToJson(features.getQRCode()));
        JsonUtils.put(jout, "document", featureToJson(features.getDocument()));

        return jout;
    }

    private static JSONObject featureToJson(Feature feature) throws JSONException {
        if (feature == null) {
            return null;
        }
        JSONObject jout = new JSONObject();

        JsonUtils.put(jout, "coordinates", rectToJson(feature.getCoordinates()));
        JsonUtils.put(jout, "result", enumName(feature.getResult()));
        JsonUtils.put(jout, "required", feature.isRequired());

        return jout;
    }

    /**
     * Copies x, y, width and height as separate values, rather than joining them into one string
     * as dimensionAsString does for dimensions.
     */
    private static JSONObject rectToJson(Rect rect) throws JSONException {
        if (rect == null) {
            return null;
        }
        JSONObject jout = new JSONObject();

        JsonUtils.put(jout, "x", rect.getX());
        JsonUtils.put(jout, "y", rect.getY());
        JsonUtils.put(jout, "width", rect.getWidth());
        JsonUtils.put(jout, "height", rect.getHeight());

        return jout;
    }

    /**
     * Uses the same commit rule as ocrSessionToJson: a null SessionConfig keeps the MRZ, and a
     * config whose isOcrCommit returns false drops the whole object. Unlike ocrSessionToJson, the
     * MRZ type is written by enum name and passed to put whether or not it is null.
     */
    private static JSONObject vizOcrSessionToJson(VIZOCRSession vizOCRSession, SessionConfig sessionConfig) throws JSONException {
        if (vizOCRSession == null) {
            return null;
        } else if (sessionConfig != null && !sessionConfig.isOcrCommit()) {
            return null;
        }

        JSONObject jout = new JSONObject();

        JsonUtils.put(jout, "mrz", vizOCRSession.getMRZ());
        JsonUtils.put(jout, "mrzType", enumName(vizOCRSession.getMrzType()));

        return jout;
    }

    /**
     * Writes the QR result and the QR code type name. No SessionConfig check applies here, so QR
     * content is included whenever it is present.
     */
    private static JSONObject vizQrCodeSessionToJson(VIZQRCodeSession vizQRCodeSession) throws JSONException {
        if (vizQRCodeSession == null) {
            return null;
        }

        JSONObject jout = new JSONObject();

        JsonUtils.put(jout, "qrResult", vizQRCodeSession.getQRResult());
        JsonUtils.put(jout, "qrCodeType", enumName(vizQRCodeSession.getQRCodeType()));

        return jout;
    }

    /**
     * Wraps the API call metadata in a "metadata" entry via putNested. An API object without
     * metadata still yields a JSONObject, whose content then depends on how putNested treats null.
     */
    private static JSONObject apiToJson(API api) throws JSONException {
        if (api == null) {
            return null;
        }

        JSONObject jout = new JSONObject();

        JsonUtils.putNested(jout, "metadata", metadataToJson(api.getMetadata()));

        return jout;
    }

    /**
     * Records the getDocumentInfo and getDeviceInfo calls, each through apiCallToJson, under keys
     * that match the getter names.
     */
    private static JSONObject metadataToJson(Metadata metadata) throws JSONException {
        if (metadata == null) {
            return null;
        }

        JSONObject jout = new JSONObject();

        JsonUtils.putNested(jout, "getDocumentInfo", apiCallToJson(metadata.getGetDocumentInfo()));
        JsonUtils.putNested(jout, "getDeviceInfo", apiCallToJson(metadata.getGetDeviceInfo()));

        return jout;
    }

    /**
     * Writes the duration and timeout of one API call as given, with no unit conversion.
     */
    private static JSONObject apiCallToJson(APICall apiCall) throws JSONException {
        if (apiCall == null) {
            return null;
        }

        JSONObject jout = new JSONObject();

        JsonUtils.put(jout, "duration", apiCall.getDuration());
        JsonUtils.put(jout, "timeout", apiCall.getTimeout());

        return jout;
    }
}
