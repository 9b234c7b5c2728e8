package nl.galtatia.iddoc.connector.model;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import nl.galtatia.mrtd.model.DGsEnum;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the typed values of a session reply.
 */
class JsonHelper {
    static Set<DGsEnum> getDgsFilter(JSONObject json, String key) throws JSONException {
        return DataGroupParser.parseDataGroups(json, key);
    }

    /**
     * Reads a UTC date written as yyyy-MM-dd'T'HH:mm:ss, the server date format; any fraction or
     * trailing "Z" is ignored.
     *
     * @return the date, or null when the key is missing or null
     */
    static Date getDate(JSONObject json, String key) throws JSONException {
        if (json.isNull(key)) {
            return null;
        }
        final String value = json.getString(key);
        // A new format is created per call because SimpleDateFormat keeps parse state. Locale.ROOT
        // keeps parsing independent of the device locale.
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
        // The time is read as UTC whatever the device's time zone.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Parsing with a ParsePosition stops after the pattern, which is why a fraction or "Z" is
        // ignored. On failure it returns null instead of throwing.
        final Date date = format.parse(value, new ParsePosition(0));
        if (date == null) {
            throw new JSONException("Malformed date in " + key + ": " + value);
        }
        return date;
    }
}
