package nl.galtatia.nfclocation;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.galtatia.mrtd.model.NFCChipSupport;
import nl.galtatia.mrtd.model.ReadIDSession;

/**
 * The session constructor sets the asynchronous finders, and the deprecated context constructor
 * loads the local databases for the blocking methods. Each leaves the other set null, so those
 * methods return the defaults.
 */
public class NFCLocationManager {
    private static final Logger LOGGER = Logger.getLogger("nl.galtatia.nfclocation");

    public static final DocNFCLocation DEFAULT_DOCUMENT_CHIP_LOCATION = DocNFCLocation.PASSPORT_FRONT_MIDDLE;
    public static final DeviceNFCLocation DEFAULT_DEVICE_CHIP_LOCATION = DeviceNFCLocation.BACK_TOP_MIDDLE;
    public static final NFCChipSupport DEFAULT_CHIP_SUPPORT = NFCChipSupport.UNKNOWN;

    /**
     * Results are posted to the main looper, so callbacks always run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private DeviceLocationFinder deviceDB;
    private NfcLocationReader documentDB;

    @Deprecated
    private LocalMetadataDb localDocumentDB;
    @Deprecated
    private DeviceDatabase localDeviceDB;

    /**
     * Create NFC lookup manager
     * <p>
     * Note: for local databases use {@link NFCLocationManager#withDeviceDB(InputStream, String, int)}
     * and {@link NFCLocationManager#withDocumentDB(InputStream, String, int)}
     *
     * @param context android context for linking to the database
     */
    @Deprecated
    public NFCLocationManager(Context context) {
        // A null context leaves both local databases null, and the deprecated getters then return
        // defaults.
        if (context == null) return;

        // Both files share one try, so if metadata.enc fails to open, ddata.csv is never loaded.
        try {
            localDocumentDB = new LocalMetadataDb(context.getAssets()
                    .open("metadata.enc", AssetManager.ACCESS_BUFFER), "4.80.0", 1);
            localDeviceDB = new DeviceDatabase(context.getAssets()
                    .open("ddata.csv", AssetManager.ACCESS_BUFFER), "4.80.0", 1);
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Could not access DB from assets", e);
        }
    }

    public interface ResultCallback<T> {
        void onResult(T result);
    }

    /**
     * Posting instead of calling directly means the callback runs later, even when the lookup
     * finished synchronously on the main thread.
     */
    private <T> void invokeCallback(ResultCallback<T> callback, T value) {
        handler.post(() -> callback.onResult(value));
    }

    public NFCLocationManager(Context context, ReadIDSession session) {
        this.deviceDB = new DeviceLocationFinder(context, session);
        this.documentDB = new NfcLocationReader(context, session);
    }

    /**
     * Returns null for null or non-numeric text. For example, "3" gives 3, while "x" or " 3" give
     * null.
     */
    private Integer tryParse(String text) {
        if (text == null) {
            return null;
        }
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }


    /**
     * Always answers through the callback and never with null. A missing database or lookup result
     * gives BACK_TOP_MIDDLE.
     */
    public void getDeviceNFCLocation(String model, String osVersion, ResultCallback<DeviceNFCLocation> callback) {
        if (deviceDB == null) {
            LOGGER.warning("Device database not initialized");
            invokeCallback(callback, DEFAULT_DEVICE_CHIP_LOCATION);
            return;
        }

        deviceDB.findDeviceLocation(model, osVersion, location -> {
            invokeCallback(callback, location != null ? location : DEFAULT_DEVICE_CHIP_LOCATION);
        });
    }

    /**
     * A null result or missing database becomes UNKNOWN support.
     */
    public void getDocNFCChipSupport(String documentCode, String countryCode, String dateOfBirth, String dateOfExpiry, ResultCallback<NFCChipSupport> callback) {
        if (documentDB == null) {
            LOGGER.warning("Document database not initialized");
            invokeCallback(callback, DEFAULT_CHIP_SUPPORT);
            return;
        }

        documentDB.getChipSupport2(documentCode, countryCode, dateOfBirth, dateOfExpiry, result -> {
            invokeCallback(callback, result != null ? result : DEFAULT_CHIP_SUPPORT);
        });
    }

    /**
     * A null result or missing database becomes PASSPORT_FRONT_MIDDLE.
     */
    public void getDocNFCLocation(String documentCode, String countryCode, String dateOfBirth, String dateOfExpiry, ResultCallback<DocNFCLocation> callback) {
        if (documentDB == null) {
            LOGGER.warning("Document database not initialized");
            invokeCallback(callback, DEFAULT_DOCUMENT_CHIP_LOCATION);
            return;
        }

        documentDB.getReadLocation2(documentCode, countryCode, dateOfBirth, dateOfExpiry, result -> {
            invokeCallback(callback, result != null ? result : DEFAULT_DOCUMENT_CHIP_LOCATION);
        });
    }

    /**
     * A missing database and an unparseable index both give UNKNOWN, so the two cases look the
     * same to the caller.
     */
    public void getDocNFCChipSupport(String documentCode, String countryCode, String documentTypeIndex, ResultCallback<NFCChipSupport> callback) {
        Integer index = tryParse(documentTypeIndex);
        if (documentDB == null) {
            LOGGER.warning("Document database not initialized");
            invokeCallback(callback, DEFAULT_CHIP_SUPPORT);
            return;
        }
        if (index == null) {
            invokeCallback(callback, DEFAULT_CHIP_SUPPORT);
            return;
        }

        documentDB.getEdlChipSupport(documentCode, countryCode, index.intValue(), result -> {
            invokeCallback(callback, result != null ? result : DEFAULT_CHIP_SUPPORT);
        });
    }

    /**
     * Supply a custom device database
     * <p>
     * NB: this feature is deprecated
     *
     * @param inputStream Stream containing the database
     * @param version     Version of the database
     * @return The builder.
     * @throws IOException if the database cannot be read
     */
    @Deprecated
    public NFCLocationManager withDeviceDB(InputStream inputStream, String version, int buffer) throws IOException {
        // Replaces any database loaded from assets. It affects only the deprecated blocking
        // lookups.
        localDeviceDB = new DeviceDatabase(inputStream, version, buffer);
        return this;
    }

    /**
     * Supply a custom document database
     * <p>
     * NB: this feature is deprecated
     *
     * @param inputStream Stream containing the database
     * @param version     Version of the database
     * @return The builder.
     * @throws IOException if the database cannot be read
     */
    @Deprecated
    public NFCLocationManager withDocumentDB(InputStream inputStream, String version, int buffer) throws IOException {
        // Replaces any document database loaded from assets. It affects only the deprecated
        // blocking lookups.
        localDocumentDB = new LocalMetadataDb(inputStream, version, buffer);
        return this;
    }


    /**
     * Get the {@link DeviceNFCLocation} of the device with the given model and OS version:
     * <p>
     * Use {@link android.os.Build#MODEL} for the {@param model}
     * Use {@link android.os.Build.VERSION#RELEASE} for the {@param osVersion}
     * <p>
     * /!\ This method might block when called from the main thread /!\.
     * Use {@link NFCLocationManager#getDeviceNFCLocation(String, String, ResultCallback)}
     * instead for remote lookup or execute the logic asynchronously to utilise the builtin
     * database.
     *
     * @param model     Model string for specific Android phone, use {@link android.os.Build#MODEL}.
     * @param osVersion OS version, use {@link android.os.Build.VERSION#RELEASE}.
     * @return Found {@link DeviceNFCLocation} or the default location if none is found.
     * @deprecated This method is outdated.
     */
    @Deprecated
    public DeviceNFCLocation getDeviceNFCLocation(String model, String osVersion) {
        // Every failure path returns the default, so only the log tells "not found" apart from an
        // error.
        if (localDeviceDB == null) {
            LOGGER.warning("Device database not initialized");
            return DEFAULT_DEVICE_CHIP_LOCATION;
        }
        try {
            DeviceNFCLocation location = localDeviceDB.lookup(model, osVersion);
            if (location != null) {
                return location;
            }
            LOGGER.info("Could not find location in database");
            return DEFAULT_DEVICE_CHIP_LOCATION;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unexpected exception", e);
            return DEFAULT_DEVICE_CHIP_LOCATION;
        }
    }

    /**
     * Get the {@link NFCChipSupport} of the EDL with the given arguments:
     * <p>
     * /!\ This method might block when called from the main thread /!\.
     * Use {@link NFCLocationManager#getDocNFCChipSupport(String, String, String, ResultCallback)}
     * instead for remote lookup or execute the logic asynchronously with the builtin database.
     *
     * @param documentCode   DMRTD document code
     * @param countryCode    Document country issuer
     * @param dateOfBirth    Date of birth
     * @param dateOfExpiry   Date of expiry
     * @deprecated This method is outdated.
     */
    @Deprecated
    public NFCChipSupport getDocNFCChipSupport(String documentCode, String countryCode, String dateOfBirth, String dateOfExpiry) {
        // A missing database, a missing entry and an exception all return UNKNOWN.
        if (localDocumentDB == null) {
            LOGGER.warning("Document database not initialized");
            return DEFAULT_CHIP_SUPPORT;
        }
        try {
            NFCChipSupport chipSupport = localDocumentDB.getChipSupport(documentCode, countryCode, dateOfBirth, dateOfExpiry);
            if (chipSupport != null) {
                return chipSupport;
            }
            LOGGER.info("Could not find chip support in database");
            return DEFAULT_CHIP_SUPPORT;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unexpected exception", e);
            return DEFAULT_CHIP_SUPPORT;
        }
    }

    /**
     * Get the {@link DocNFCLocation} of the document with the given arguments:
     * <p>
     * /!\ This method might block when called from the main thread /!\.
     * Use {@link NFCLocationManager#getDocNFCLocation(String, String, String, String, ResultCallback)}
     * instead for remote lookup or execute the logic asynchronously with the builtin database.
     *
     * @param documentCode   DMRTD document code
     * @param countryCode    Document country issuer
     * @param dateOfBirth    Date of birth
     * @param dateOfExpiry   Date of expiry
     * @return Module - {@link DocNFCLocation}
     * @deprecated This method is outdated.
     */
    @Deprecated
    public DocNFCLocation getDocNFCLocation(String documentCode, String countryCode, String dateOfBirth, String dateOfExpiry) {
        // A missing database, a missing entry and an exception all return PASSPORT_FRONT_MIDDLE.
        if (localDocumentDB == null) {
            LOGGER.warning("Document database not initialized");
            return DEFAULT_DOCUMENT_CHIP_LOCATION;
        }
        try {
            DocNFCLocation location = localDocumentDB.getReadLocation(documentCode, countryCode, dateOfBirth, dateOfExpiry);
            if (location != null) {
                return location;
            }
            LOGGER.info("Could not find location in database");
            return DEFAULT_DOCUMENT_CHIP_LOCATION;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unexpected exception", e);
            return DEFAULT_DOCUMENT_CHIP_LOCATION;
        }
    }

    /**
     * Get the {@link NFCChipSupport} of the document with the given arguments:
     * <p>
     * /!\ This method might block when called from the main thread /!\.
     * Use {@link NFCLocationManager#getDocNFCChipSupport(String, String, String, String, ResultCallback)}
     * instead for remote lookup or execute this logic asynchronously with the builtin database.
     *
     * @param documentCode      Document code
     * @param countryCode       Country issuer
     * @param documentTypeIndex Document type index
     * @return Module - {@link NFCChipSupport}.
     * @deprecated This method is outdated.
     */
    @Deprecated
    public NFCChipSupport getDocNFCChipSupport(String documentCode, String countryCode, String documentTypeIndex) {
        // Parsed before the database check, but either failure returns UNKNOWN without a lookup.
        Integer index = tryParse(documentTypeIndex);
        if (localDocumentDB == null) {
            LOGGER.warning("Document database not initialized");
            return DEFAULT_CHIP_SUPPORT;
        }
        if (index == null) {
            return DEFAULT_CHIP_SUPPORT;
        }
        try {
            NFCChipSupport chipSupport = localDocumentDB.getChipSupportByIndex(documentCode, countryCode, index);
            if (chipSupport != null) {
                return chipSupport;
            }
            LOGGER.info("Could not find chip support in database");
            return DEFAULT_CHIP_SUPPORT;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unexpected exception", e);
            return DEFAULT_CHIP_SUPPORT;
        }
    }
}
