/*
 * Holds the per-deployment session settings from the config response and parses them from JSON.
 * parse first tries the versioned shape: an object with a config object and a version number of 2
 * or more. Anything else falls back to an older array of key/value pairs, from which only the
 * session type is read. Fields the chosen format does not set keep their defaults: standard
 * session type, no data group filter, OCR and VIZ commit on, analytics posting off.
 */
package nl.galtatia.iddoc.connector.model;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.galtatia.mrtd.model.DGsEnum;
import nl.galtatia.mrtd.model.SessionType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SessionConfig implements Serializable {
    private static final Logger LOGGER = Logger.getLogger("nl.galtatia.iddoc.connector.model");
    private SessionType sessionType = SessionType.STANDARD;
    private Set<DGsEnum> dgsFilter = null;
    private boolean ocrCommit = true;
    private boolean vizCommit = true;
    private boolean analyticsPostingEnabled = false;

    static SessionConfig parse(JSONObject configJson) throws JSONException, IllegalArgumentException {
        SessionConfig config = new SessionConfig();
        try {
            // A missing or mistyped config or version key throws JSONException here and falls
            // through to the old format, as does a version below 2. A JSONException escaping
            // parseVersioned is caught the same way.
            JSONObject innerConfigJson = configJson.getJSONObject("config");
            int version = configJson.getInt("version");
            if (version >= 2) {
                return parseVersioned(innerConfigJson, version);
            } else {
                LOGGER.fine("Falling back to old style config");
            }
        } catch (JSONException e) {
            LOGGER.log(Level.FINE, "Falling back to old style config");
        }

        // Old style config: a list of key/value pairs, one of which holds the session type
        JSONArray valueArray = configJson.getJSONArray("value");
        // A config matching neither format fails with JSONException from the value lookup just
        // above.
        for (int i = 0; i < valueArray.length(); i++) {
            JSONObject jsonObject = valueArray.getJSONObject(i);
            String key = jsonObject.getString("key");
            //Checking keys which are accepted to identify the session type
            switch (key) {
                case "application_session_kind":
                case "application_session_type":
                    try {
                        // Either key sets the type, and a later matching entry overrides an
                        // earlier one. An unknown or null name gives STANDARD, while a missing
                        // value throws JSONException out of parse. Entries with other keys are
                        // ignored.
                        config.sessionType = SessionType.valueOf(jsonObject.getString("value"));
                    } catch (IllegalArgumentException | NullPointerException e) {
                        config.sessionType = SessionType.STANDARD;
                    }
                    break;
            }
        }

        return config;
    }

    SessionType getSessionType() {
        return sessionType;
    }
    public boolean isAnalyticsPostingEnabled() {
        return analyticsPostingEnabled;
    }
    public boolean isOcrCommit() {
        return ocrCommit;
    }
    public boolean isVizCommit() {
        return vizCommit;
    }

    public Set<DGsEnum> getDgsFilter() {
        // Null means no filter was configured, which stays distinct from an empty filter.
        // Otherwise callers get a read-only view.
        return (dgsFilter != null) ? Collections.unmodifiableSet(dgsFilter) : null;
    }

    /**
     * Each version adds mandatory fields: 3 needs viz.commit and ocr.commit, and 4 also needs
     * analytics_posting_enabled. A missing field becomes an IllegalArgumentException. For example,
     * version 3 without analytics_posting_enabled parses with analytics off.
     */
    private static SessionConfig parseVersioned(JSONObject config, int version) throws JSONException, IllegalArgumentException {
        SessionConfig sessionConfig = new SessionConfig();

        try {
            // A null or unknown type name gives STANDARD in every version.
            sessionConfig.sessionType = SessionType.valueOf(DocumentFactory.getNullableString(config, "application_session_type"));
        } catch (IllegalArgumentException | NullPointerException e) {
            sessionConfig.sessionType = SessionType.STANDARD;
        }
        // optBoolean yields false when the flag is absent, so the filter stays null.
        if (config.optBoolean("dgs_filter_enabled")) {
            sessionConfig.dgsFilter = DataGroupParser.parseDataGroups(config, "icao_dgs_filter");
        }
        if (version >= 3) {
            try {
                sessionConfig.vizCommit = config.getJSONObject("viz").getBoolean("commit");
                sessionConfig.ocrCommit = config.getJSONObject("ocr").getBoolean("commit");
            } catch (JSONException e) {
                throw new IllegalArgumentException("Missing mandatory data in the config JSON for this version", e);
            }
        }
        if (version >= 4) {
            try {
                sessionConfig.analyticsPostingEnabled = config.getBoolean("analytics_posting_enabled");
            } catch (JSONException e) {
                throw new IllegalArgumentException("Missing mandatory data in the config JSON for this version", e);
            }
        }
        return sessionConfig;
    }
}
