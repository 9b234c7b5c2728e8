package nl.galtatia.iddoc.connector.model;

import android.util.Base64;

import java.io.IOException;
import java.math.BigInteger;
import java.security.PublicKey;

import nl.galtatia.iddoc.connector.api.ChipAuthenticationChallenge;
import nl.galtatia.iddoc.connector.api.ConnectorConfiguration;
import nl.galtatia.iddoc.connector.http.HttpRequest;
import nl.galtatia.iddoc.connector.http.response.JsonResponsePart;
import nl.galtatia.iddoc.connector.http.response.MimeResponsePart;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.jmrtd.Util;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Blinded EAC-CA parameters from the server. The request POSTs {"sessionID", "dg14" (Base64)} to
 * getBlindedCAParameters; the reply holds "keyId" (Base64 of the signed big-endian key id,
 * optional), "oid", "ephemeralPublicKey" (Base64 of the DER SubjectPublicKeyInfo) and "challenge"
 * (Base64), the same encodings the commit uses for the CA result.
 */
public class ChipAuthenticationChallengeImpl implements ChipAuthenticationChallenge {
    private final BigInteger keyId;
    private final String oid;
    private final PublicKey ephemeralPublicKey;
    private final byte[] challenge;

    private ChipAuthenticationChallengeImpl(BigInteger keyId, String oid, PublicKey ephemeralPublicKey, byte[] challenge) {
        this.keyId = keyId;
        this.oid = oid;
        this.ephemeralPublicKey = ephemeralPublicKey;
        this.challenge = challenge;
    }

    static HttpRequest createHttpRequest(ConnectorConfiguration configuration, String sessionId, byte[] dg14) throws IOException {
        final JSONObject json = new JSONObject();
        try {
            json.put("sessionID", sessionId);
            // NO_WRAP keeps line breaks out of the JSON string value.
            json.put("dg14", Base64.encodeToString(dg14, Base64.NO_WRAP));
        } catch (JSONException e) {
            // Wrapped so that callers building the request handle only IOException.
            throw new IOException("Unable to build EAC-CA request", e);
        }
        return JsonRequestFactory.createRequest("getBlindedCAParameters", json, configuration);
    }

    /**
     * @return the parameters, or null when the reply is not JSON or lacks a mandatory value
     */
    static ChipAuthenticationChallengeImpl fromMimeResponsePart(MimeResponsePart part) {
        if (!(part instanceof JsonResponsePart)) {
            return null;
        }
        final JSONObject json = ((JsonResponsePart) part).getContent();
        // isNull is true for a missing key as well as for JSON null. keyId is optional, so it is
        // not checked here.
        if (json.isNull("oid") || json.isNull("ephemeralPublicKey") || json.isNull("challenge")) {
            return null;
        }
        // BigInteger reads the bytes as big-endian two's complement, so a first byte of 0x80 or
        // more gives a negative id. For example, bytes 0x01 0x00 give 256. Null means the reply
        // had no key id.
        final BigInteger keyId = json.isNull("keyId") ? null : new BigInteger(Base64.decode(json.optString("keyId"), Base64.DEFAULT));
        // Malformed Base64 here throws an exception instead of giving null.
        final PublicKey publicKey = Util.toPublicKey(SubjectPublicKeyInfo.getInstance(
                Base64.decode(json.optString("ephemeralPublicKey"), Base64.DEFAULT)));
        // The earlier isNull check means these values are present. optString gives the text form
        // of a non-string value.
        return new ChipAuthenticationChallengeImpl(keyId, json.optString("oid"), publicKey,
                Base64.decode(json.optString("challenge"), Base64.DEFAULT));
    }

    @Override
    public BigInteger getKeyId() {
        return keyId;
    }

    @Override
    public String getOid() {
        return oid;
    }

    @Override
    public PublicKey getEphemeralPublicKey() {
        return ephemeralPublicKey;
    }

    @Override
    public byte[] getChallenge() {
        return challenge;
    }
}
