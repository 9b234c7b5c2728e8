/*
 * Resolves a phone model and Android SDK code to the position of the device's NFC antenna. It asks
 * a remote query when that is usable, and otherwise a CSV database bundled in the app assets. A
 * failed remote query falls back to the local database. The local and fallback paths always call
 * completion, passing null when no location is known.
 */
package nl.galtatia.nfclocation;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.galtatia.mrtd.model.ReadIDSession;
import nl.galtatia.mrtd.util.SuccessHandler;

/**
 * Utility class for finding the location of the NFC reader on a device.
 */
class DeviceLocationFinder {
    private static final Logger LOGGER = Logger.getLogger("nl.galtatia.nfclocation");
    private final DeviceDatabase deviceDb;
    private final DeviceLocationQuery remoteLookup;

    DeviceLocationFinder(Context context, ReadIDSession session) {
        DeviceDatabase database = null;
        try {
            // If the asset cannot be opened, deviceDb stays null and every local lookup returns
            // null instead of throwing.
            database = new DeviceDatabase(context.getAssets().open("ddata.csv", AssetManager.ACCESS_BUFFER), "4.80.0", 1);
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Unable to open local database file", e);
        }
        this.deviceDb = database;
        this.remoteLookup = new DeviceLocationQuery(session);
    }

    public void findDeviceLocation(String phoneModel, String androidSdkCode, SuccessHandler<DeviceNFCLocation> completion) {
        if (remoteLookup.isQueryable()) {
            remoteLookup.queryDeviceLocation(phoneModel, androidSdkCode, completion, exception -> {
                LOGGER.log(Level.WARNING, "Failed to get device info from server, falling back to local DB", exception);
                DeviceNFCLocation location = findLocalLocation(phoneModel, androidSdkCode);
                completion.onSuccess(location);
            });
        } else {
            DeviceNFCLocation location = findLocalLocation(phoneModel, androidSdkCode);
            completion.onSuccess(location);
        }
    }

    private DeviceNFCLocation findLocalLocation(String phoneModel, String androidSdkCode) {
        return deviceDb == null ? null : deviceDb.lookup(phoneModel, androidSdkCode);
    }
}
