package nl.galtatia.iddoc.connector.model;

import java.util.EnumSet;
import java.util.Set;

import nl.galtatia.mrtd.model.DGsEnum;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a data group filter: an array of data groups, each written as "DG2" or as its number.
 */
class DataGroupParser {
    static Set<DGsEnum> parseDataGroups(JSONObject json, String key) throws JSONException {
        // A missing key throws JSONException rather than giving an empty set.
        final JSONArray array = json.getJSONArray(key);
        final Set<DGsEnum> dataGroups = EnumSet.noneOf(DGsEnum.class);
        for (int i = 0; i < array.length(); i++) {
            final String name = array.getString(i).trim();
            // "2" becomes "DG2", and "DG2" is kept as it is. The name is case-sensitive, and an
            // unknown name throws IllegalArgumentException. Duplicates collapse in the set.
            dataGroups.add(DGsEnum.valueOf(name.startsWith("DG") ? name : "DG" + name));
        }
        return dataGroups;
    }
}
