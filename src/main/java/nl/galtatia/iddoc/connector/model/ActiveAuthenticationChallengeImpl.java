/*
 * Holds an active-authentication challenge that the server issued, together with its session id
 * and JWT token, built from a JSON reply by fromJSON. Expiry and staleness are judged by comparing
 * the time elapsed since the local receivedTime against margins cut from expiryTime, so expiryTime
 * works as a duration counted from receipt.
 */
package nl.galtatia.iddoc.connector.model;

import android.util.Base64;

import java.io.Serializable;

import nl.galtatia.iddoc.connector.api.ActiveAuthenticationChallenge;

import org.json.JSONObject;

public class ActiveAuthenticationChallengeImpl implements ActiveAuthenticationChallenge, Serializable {
    private final String sessionId;
    private final byte[] challenge;
    private final long expiryTime;
    private final long receivedTime;
    private final String jwtToken;

    private ActiveAuthenticationChallengeImpl(String sessionId, byte[] challenge, long expiryTime, long receivedTime, String jwtToken) {
        this.sessionId = sessionId;
        this.challenge = challenge;
        this.expiryTime = expiryTime;
        this.receivedTime = receivedTime;
        this.jwtToken = jwtToken;
    }

    public static ActiveAuthenticationChallengeImpl fromJSON(JSONObject json, long receivedTime) {
        byte[] challenge = Base64.decode(json.optString("challenge"), Base64.DEFAULT);
        // A missing expiryTime becomes 0, which makes both thresholds negative, so such a
        // challenge counts as expired and stale at once.
        long expiryTime = json.optLong("expiryTime", 0L);
        String sessionId = json.optString("sessionId");
        String jwtToken = json.optString("jwtToken");

        return new ActiveAuthenticationChallengeImpl(sessionId, challenge, expiryTime, receivedTime, jwtToken);
    }

    @Override
    public byte[] getChallenge() {
        return challenge;
    }

    /**
     * Keeps a two-minute margin: with expiryTime 600000 this returns 480000, so isExpired turns
     * true eight minutes after receipt.
     */
    public long getExpiryTime() {
        return expiryTime - 120000L;
    }

    public String getJWTToken() { return jwtToken; }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    /**
     * Three minutes off the raw value: for expiryTime 600000 the stale point is 420000, one minute
     * before the point from getExpiryTime.
     */
    public long getStaleTime() {
        return expiryTime - 180000L;
    }

    public boolean isExpired() {
        return (System.currentTimeMillis() - receivedTime) >= getExpiryTime();
    }

    public boolean isStale() {
        return (System.currentTimeMillis() - receivedTime) >= getStaleTime();
    }
}
