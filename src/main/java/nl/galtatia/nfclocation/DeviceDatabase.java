/*
 * Maps a device name and optional Android version to a DeviceNFCLocation through a table of hashed
 * keys. The constructor loads key,value lines into a map and builds an HMAC. A lookup uppercases
 * the name-plus-version key, then the name alone, and HMACs each one. It Base64-encodes the first
 * 15 bytes of the hash to find a stored value, then XORs that value with the hash's 16th byte to
 * get the location index.
 */
package nl.galtatia.nfclocation;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Mac;

import nl.galtatia.nfcjmrtd.utils.SessionCrypto;

class DeviceDatabase {
    private final static Logger logger = Logger.getLogger("nl.galtatia.nfclocation");

    /**
     * Maps a Base64 hash prefix to a masked location value; filled once by the constructor.
     */
    private final Map<String,Integer> entries;
    private final Mac mac;

    /**
     * Entries load before the HMAC is built, so the stream is read and closed even if HMAC
     * creation then fails.
     */
    public DeviceDatabase(InputStream inputStream, String version, int keyIndex) {
        try {
            entries = loadEntries(inputStream);
            mac = SessionCrypto.createHmac(version, keyIndex);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not create device database because of crypto problem", e);
        }
    }

    private static String combineKey(String deviceName, String androidVersion) {
        if (deviceName == null) { return null; }
        if (androidVersion == null) {
            return deviceName.toUpperCase();
        }
        return deviceName.toUpperCase() + " " + androidVersion.toUpperCase();
    }

    public DeviceNFCLocation lookup(String deviceName, String androidVersion) {
        if (deviceName == null) { return null; }
        // A version-specific entry wins; a miss or a null version falls back to the name-only key,
        // e.g. "ab1" with "13" tries "AB1 13", then "AB1".
        if (androidVersion != null) {
            final DeviceNFCLocation deviceNfc = lookupHashed(combineKey(deviceName, androidVersion));
            if (deviceNfc != null) { return deviceNfc; }
        }
        return lookupHashed(combineKey(deviceName, null));
    }

    private DeviceNFCLocation lookupHashed(String key) {
        try {
            final byte[] queryHash = mac.doFinal(key.getBytes(StandardCharsets.UTF_8));
            if (queryHash == null || queryHash.length < 16) {
                logger.log(Level.WARNING, "Query string hashed length either null or the length is less than 16");
                return null;
            }
            //get 120 first bits
            final byte[] first120 = Arrays.copyOf(queryHash, 15);

            //last byte is the mask to retrieve the index.
            final int index = queryHash[15];

            //construct query string
            String queryString = Base64.encodeToString(first120, Base64.NO_WRAP);

            // Fifteen bytes encode to exactly 20 Base64 characters with no padding, and NO_WRAP
            // drops any trailing newline, so the string can equal a key column from the file.
            return lookupIndex(queryString, index);
        } catch (IllegalStateException e) {
            logger.log(Level.WARNING, "Problem encrypting query", e);
            return null;
        }
    }

    private DeviceNFCLocation lookupIndex(String query, int mask) {
        try {
            Integer val = entries.get(query);
            if(val == null)
                return null;

            // Only the low 8 bits survive the byte cast, so the sign extension of the hash byte
            // does not matter: mask -3 (0xFD) XOR stored 255 (0xFF) is 0xFFFFFF02, which casts to
            // 2.
            int dec = mask ^ val;
            byte b = (byte) dec;
            return DeviceNFCLocation.locationAtIndex(b);

        } catch (NumberFormatException e) {
            logger.log(Level.WARNING, "Error with parsing string to number", e);
            return null;
        }
    }

    private static Map<String,Integer> loadEntries(InputStream inputStream) {
        final Map<String,Integer> entries = new HashMap<>();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(inputStream))) {
            String line;
            while((line = br.readLine()) != null) {
                // Lines need a comma and an integer value or they are logged and skipped; a
                // repeated key keeps the last value, and a read error returns what was loaded so
                // far.
                String[] parts = line.split(",");
                try {
                    entries.put(parts[0], Integer.parseInt(parts[1]));
                } catch (IndexOutOfBoundsException e) {
                    logger.log(Level.WARNING, "Error with index out of bounds", e);
                } catch (NumberFormatException e) {
                    logger.log(Level.WARNING, "Error parsing integer", e);
                }
            }

        } catch (IOException e) {
            logger.log(Level.WARNING, "Error reading file content", e);
        }

        return entries;
    }
}
