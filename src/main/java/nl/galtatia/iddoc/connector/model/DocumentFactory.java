/*
 * Turns the parts of a committed session's JSON reply into model objects, one static parser per
 * part, with no state shared between calls. Optional values go through getNullableString and
 * getEnum, so a missing key and a JSON null both give null. Keys read with getString or
 * getJSONObject are required and throw JSONException when absent. Every image becomes a URL
 * resolved against the configured base URL, and a malformed one is reported as a JSONException so
 * callers handle one failure type.
 */
package nl.galtatia.iddoc.connector.model;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nl.galtatia.iddoc.connector.api.ConnectorConfiguration;
import nl.galtatia.mrtd.model.App;
import nl.galtatia.mrtd.model.Chip;
import nl.galtatia.mrtd.model.ChipType;
import nl.galtatia.mrtd.model.ConsolidatedIdentityData;
import nl.galtatia.mrtd.model.DeviceInfo;
import nl.galtatia.mrtd.model.DocumentContent;
import nl.galtatia.mrtd.model.DocumentType;
import nl.galtatia.mrtd.model.EDLDocumentContent;
import nl.galtatia.mrtd.model.FaceImage;
import nl.galtatia.mrtd.model.ICAODocumentContent;
import nl.galtatia.mrtd.model.Image;
import nl.galtatia.mrtd.model.Lib;
import nl.galtatia.mrtd.model.MRZType;
import nl.galtatia.mrtd.model.NFCSession;
import nl.galtatia.mrtd.model.OCRSession;
import nl.galtatia.mrtd.model.VIZImage;
import nl.galtatia.mrtd.model.VIZImages;
import nl.galtatia.mrtd.model.VIZSession;
import nl.galtatia.mrtd.model.VerificationStatus;
import nl.galtatia.mrtd.model.VerificationStatus.ReasonCode;
import nl.galtatia.mrtd.model.VerificationStatus.Verdict;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the model of a committed session from the server's JSON reply. Images are not part of the
 * reply: they become {@link ClientServerImage}s that download from the server. Images of the
 * session itself live at {@code Sessions('<id>')/<path>/image}; images of the document content
 * carry their own (absolute or base-relative) "url". An unknown enum name gives an
 * IllegalArgumentException.
 */
class DocumentFactory {
    /**
     * @return the string value, null for a JSON null
     * @throws JSONException when the key is missing
     */
    static String getString(JSONObject json, String key) throws JSONException {
        // json.get throws JSONException for a missing key, so unlike getNullableString this
        // accepts null only when the key is present with a JSON null.
        return json.get(key) == JSONObject.NULL ? null : json.getString(key);
    }

    /**
     * @return the string value, null when the key is missing or null
     */
    static String getNullableString(JSONObject json, String key) throws JSONException {
        // isNull is true both for a missing key and for a JSON null, so neither case fails.
        return json.isNull(key) ? null : json.getString(key);
    }

    private static <E extends Enum<E>> E getEnum(JSONObject json, String key, Class<E> type) throws JSONException {
        final String name = getNullableString(json, key);
        // A missing or null key gives null before valueOf runs; otherwise the name must match a
        // constant exactly, case included.
        return name == null ? null : Enum.valueOf(type, name);
    }

    private static URL resolve(ConnectorConfiguration configuration, String url) throws JSONException {
        try {
            // An absolute url replaces the base, and a relative one is resolved against it: with a
            // base ending in a slash, Sessions('7')/ocrSession/mrzImage/image is appended after
            // that slash, while without the trailing slash the last base segment is replaced.
            return new URL(configuration.getBaseURL(), url);
        } catch (MalformedURLException e) {
            // Rethrown as JSONException so every parser here declares only that exception.
            throw new JSONException("Malformed image URL: " + url);
        }
    }

    /**
     * The image described by json[key], stored on the server under the given path of the session.
     */
    private static Image parseSessionImage(ConnectorConfiguration configuration, String sessionId, JSONObject json,
                                           String key, String path) throws JSONException {
        // optJSONObject gives null when the key is missing or not an object, so the image is
        // simply absent then.
        final JSONObject image = json.optJSONObject(key);
        if (image == null) {
            return null;
        }
        // Width and height default to 0 when missing. The download URL is built from the session
        // id and path, e.g. id 7 and path vizSession/frontImage give
        // Sessions('7')/vizSession/frontImage/image, resolved against the base URL.
        return new ClientServerImage(configuration, image.optInt("width"), image.optInt("height"),
                getNullableString(image, "mimeType"),
                resolve(configuration, "Sessions('" + sessionId + "')/" + path + "/image"));
    }

    static DocumentContent parseDocumentContent(ConnectorConfiguration configuration, JSONObject json) throws JSONException {
        final List<FaceImage> faceImages = new ArrayList<>();
        final JSONArray faces = json.optJSONArray("faceImages");
        // The null check sits in the loop condition, so a missing faceImages array yields an empty
        // list. Each entry must be an object with a url, or getJSONObject or getString throws.
        for (int i = 0; faces != null && i < faces.length(); i++) {
            final JSONObject face = faces.getJSONObject(i);
            faceImages.add(new ClientServerFaceImage(configuration, face.optInt("width"), face.optInt("height"),
                    getNullableString(face, "mimeType"),
                    getEnum(face, "colorSpace", FaceImage.ImageColorSpace.class),
                    getEnum(face, "sourceType", FaceImage.SourceType.class),
                    resolve(configuration, face.getString("url"))));
        }
        final List<Image> signatureImages = new ArrayList<>();
        final JSONArray signatures = json.optJSONArray("signatureImages");
        // Same rules as the face images: a missing array gives an empty list and each entry needs
        // a url; no colour space or source type is read here.
        for (int i = 0; signatures != null && i < signatures.length(); i++) {
            final JSONObject signature = signatures.getJSONObject(i);
            signatureImages.add(new ClientServerImage(configuration, signature.optInt("width"), signature.optInt("height"),
                    getNullableString(signature, "mimeType"), resolve(configuration, signature.getString("url"))));
        }

        final String issuingCountry = getNullableString(json, "issuingCountry");
        final String dateOfBirth = getNullableString(json, "dateOfBirth");
        final String dateOfExpiry = getNullableString(json, "dateOfExpiry");
        // dd.MM.yyyy, as shown to the user
        final String interpretedDateOfExpiry = getNullableString(json, "interpretedDateOfExpiry");
        // has is true even for a JSON null, so a saiString key alone selects the driving-licence
        // content, with a null SAI. It is checked before documentCode, so a reply holding both
        // keys becomes EDL content.
        if (json.has("saiString")) {
            return new EDLDocumentContent(getNullableString(json, "saiString"), issuingCountry, dateOfBirth,
                    dateOfExpiry, interpretedDateOfExpiry, faceImages, signatureImages);
        } else if (json.has("documentCode")) {
            return new ICAODocumentContent(getNullableString(json, "documentCode"), issuingCountry, dateOfBirth,
                    dateOfExpiry, interpretedDateOfExpiry, faceImages, signatureImages);
        }
        // With neither key present, the result is the generic content holding only the shared
        // fields.
        return new DocumentContent(issuingCountry, dateOfBirth, dateOfExpiry, interpretedDateOfExpiry,
                faceImages, signatureImages);
    }

    static ConsolidatedIdentityData parseConsolidatedIdentityData(JSONObject json) throws JSONException {
        final ConsolidatedIdentityData data = new ConsolidatedIdentityData();
        // Only the two dates are read; no other field of the identity data is set here.
        data.setDateOfBirth(getNullableString(json, "dateOfBirth"));
        data.setDateOfExpiry(getNullableString(json, "dateOfExpiry"));
        return data;
    }

    static VIZSession parseVIZSession(ConnectorConfiguration configuration, String sessionId, JSONObject json) throws JSONException {
        return new VIZSession(parseSessionImage(configuration, sessionId, json, "frontImage", "vizSession/frontImage"),
                parseSessionImage(configuration, sessionId, json, "backImage", "vizSession/backImage"));
    }

    static OCRSession parseOCRSession(ConnectorConfiguration configuration, String sessionId, JSONObject json) throws JSONException {
        return new OCRSession(getNullableString(json, "mrz"), getEnum(json, "mrzType", MRZType.class),
                parseSessionImage(configuration, sessionId, json, "mrzImage", "ocrSession/mrzImage"));
    }

    static VIZImages parseVIZImages(ConnectorConfiguration configuration, String sessionId, JSONObject json) throws JSONException {
        // Each of the three slots is null when its key is missing.
        return new VIZImages(parseVIZImage(configuration, sessionId, json, "vizFront"),
                parseVIZImage(configuration, sessionId, json, "vizBack"),
                parseVIZImage(configuration, sessionId, json, "vizCustom"));
    }

    private static VIZImage parseVIZImage(ConnectorConfiguration configuration, String sessionId, JSONObject json, String key) throws JSONException {
        final JSONObject vizImage = json.optJSONObject(key);
        if (vizImage == null) {
            return null;
        }
        // parseSessionImage appends /image itself, so key vizFront yields the path
        // vizImages/vizFront/image/image under the session.
        return new VIZImage(parseSessionImage(configuration, sessionId, vizImage, "image", "vizImages/" + key + "/image"),
                getNullableString(vizImage, "description"), getEnum(vizImage, "captureMode", VIZImage.CaptureMode.class),
                null, null, null, null);
    }

    /**
     * The server's verdicts on the uploaded NFC data.
     */
    static NFCSession parseNFCSession(JSONObject json) throws JSONException {
        final NFCSession session = new NFCSession();
        // onDocumentStart is called only when the reply names a document type; a reply without one
        // never calls it.
        final DocumentType documentType = getEnum(json, "documentType", DocumentType.class);
        if (documentType != null) {
            session.onDocumentStart(documentType);
        }
        final JSONObject verification = json.optJSONObject("verificationStatus");
        if (verification != null) {
            // Each of HT, DS, CS, AA and EACCA takes its verdict from the key of that name and its
            // reason from the same name plus Reason. The null arguments fill constructor slots the
            // reply does not carry. Without a verificationStatus object no status is set.
            session.setVerificationStatus(new VerificationStatus(
                    getEnum(verification, "HT", Verdict.class), getEnum(verification, "HTReason", ReasonCode.class), null,
                    getEnum(verification, "DS", Verdict.class), getEnum(verification, "DSReason", ReasonCode.class),
                    getEnum(verification, "CS", Verdict.class), getEnum(verification, "CSReason", ReasonCode.class), null,
                    getEnum(verification, "AA", Verdict.class), getEnum(verification, "AAReason", ReasonCode.class), null,
                    getEnum(verification, "EACCA", Verdict.class), getEnum(verification, "EACCAReason", ReasonCode.class), null));
        }
        return session;
    }

    static App parseApp(JSONObject json) throws JSONException {
        final App app = new App();
        app.setAppVersion(getNullableString(json, "appVersion"));
        app.setCustomerName(getNullableString(json, "customerName"));
        app.setPackageName(getNullableString(json, "packageName"));
        return app;
    }

    static Chip parseChip(JSONObject json) throws JSONException {
        final Chip chip = new Chip();
        // Chip types are kept as a set, so duplicates in the array collapse. Without the array,
        // setChipTypes is never called.
        final JSONArray types = json.optJSONArray("chipTypes");
        if (types != null) {
            final Set<ChipType> chipTypes = new HashSet<>();
            for (int i = 0; i < types.length(); i++) {
                // valueOf throws IllegalArgumentException for a name that is not a ChipType
                // constant, failing the whole chip.
                chipTypes.add(ChipType.valueOf(types.getString(i)));
            }
            chip.setChipTypes(chipTypes);
        }
        // Flags are set only when the key holds a value, so a missing or null flag leaves the
        // Chip's own default. This key spells APDU in capitals, unlike the device info key.
        if (!json.isNull("chipRead")) {
            chip.setChipRead(json.getBoolean("chipRead"));
        }
        if (!json.isNull("extendedLengthAPDUSupported")) {
            chip.setExtendedLengthAPDUSupported(json.getBoolean("extendedLengthAPDUSupported"));
        }
        return chip;
    }

    static DeviceInfo parseDeviceInfo(JSONObject json) throws JSONException {
        final DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setBrand(getNullableString(json, "brand"));
        deviceInfo.setManufacturer(getNullableString(json, "manufacturer"));
        deviceInfo.setModel(getNullableString(json, "model"));
        deviceInfo.setOSVersion(getNullableString(json, "OSVersion"));
        deviceInfo.setPlatform(getNullableString(json, "platform"));
        // Keys are case-sensitive, so this reads the Apdu spelling. As with the chip, absent or
        // null leaves the default, and getInt throws JSONException when maxTransceiveLength is not
        // numeric.
        if (!json.isNull("extendedLengthApduSupported")) {
            deviceInfo.setExtendedLengthApduSupported(json.getBoolean("extendedLengthApduSupported"));
        }
        if (!json.isNull("maxTransceiveLength")) {
            deviceInfo.setMaxTransceiveLength(json.getInt("maxTransceiveLength"));
        }
        return deviceInfo;
    }

    static Lib parseLib(JSONObject json) throws JSONException {
        final Lib lib = new Lib();
        lib.setCoreVersion(getNullableString(json, "coreVersion"));
        // Each field is null when its key is missing or null.
        lib.setNFCVersion(getNullableString(json, "nfcVersion"));
        lib.setMobileCountryCode(getNullableString(json, "mobileCountryCode"));
        return lib;
    }
}
