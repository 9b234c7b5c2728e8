package nl.galtatia.iddoc.connector.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The challenges of one getChallenges reply, an OData collection: {"value":[challenge, ...]}.
 */
class ActiveAuthenticationChallenges {
    /**
     * Kept in the order of the reply.
     */
    private final List<ActiveAuthenticationChallengeImpl> challenges = new ArrayList<>();

    /**
     * The server sends each expiryTime as an absolute time on its own clock. Passing the clock
     * offset as the challenge's "received time" makes the expiry checks compare that time with the
     * server clock (local time minus the offset), as the session factory does.
     *
     * @return the challenges, or null when the reply holds no collection
     */
    static ActiveAuthenticationChallenges fromJSON(JSONObject json, long timeOffset) {
        // Null when "value" is missing or is not an array.
        final JSONArray items = json.optJSONArray("value");
        if (items == null) {
            return null;
        }
        final ActiveAuthenticationChallenges result = new ActiveAuthenticationChallenges();
        for (int i = 0; i < items.length(); i++) {
            // Entries that are not objects are skipped, so the list can be shorter than the array.
            // An empty array gives an empty result, not null.
            final JSONObject item = items.optJSONObject(i);
            if (item != null) {
                result.challenges.add(ActiveAuthenticationChallengeImpl.fromJSON(item, timeOffset));
            }
        }
        return result;
    }

    List<ActiveAuthenticationChallengeImpl> getChallenges() {
        return challenges;
    }
}
