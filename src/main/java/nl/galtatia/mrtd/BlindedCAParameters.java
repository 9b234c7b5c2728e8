package nl.galtatia.mrtd;

import java.math.BigInteger;
import java.security.PublicKey;

/**
 * Parameters for chip authentication with an ephemeral key made elsewhere: the chip's key id, the
 * ChipAuthenticationInfo OID, the ephemeral public key sent to the chip, and the challenge, a
 * command APDU already protected with the session keys that follow from chip authentication.
 */
public class BlindedCAParameters {
    private final BigInteger keyId;
    private final String oid;
    private final PublicKey ephemeralPublicKey;
    /**
     * The challenge array is stored and returned without copying, so callers share it.
     */
    private final byte[] challenge;

    /**
     * Nothing is checked here; the values reach the chip unchanged in doBlindedCA.
     */
    public BlindedCAParameters(BigInteger keyId, String oid, PublicKey ephemeralPublicKey, byte[] challenge) {
        this.keyId = keyId;
        this.oid = oid;
        this.ephemeralPublicKey = ephemeralPublicKey;
        this.challenge = challenge;
    }

    public BigInteger getKeyId() {
        return keyId;
    }

    public String getOid() {
        return oid;
    }

    public PublicKey getEphemeralPublicKey() {
        return ephemeralPublicKey;
    }

    public byte[] getChallenge() {
        return challenge;
    }
}
