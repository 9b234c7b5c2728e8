package nl.galtatia.mrtd.model;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;

import net.sf.scuba.smartcards.ResponseAPDU;

import org.jmrtd.protocol.EACCAResult;

/**
 * Chip authentication data kept for the verifier: the chip key id, the terminal's ephemeral key
 * pair, the protocol OID and the chip's encrypted response (null when there was none).
 */
public class CAResult {
    private final BigInteger keyId;
    private final PublicKey pcdPublicKey;
    private final PrivateKey pcdPrivateKey;
    private final String oid;
    private final ResponseAPDU encryptedResponse;

    public CAResult(BigInteger keyId, PublicKey pcdPublicKey, PrivateKey pcdPrivateKey, String oid, ResponseAPDU encryptedResponse) {
        this.keyId = keyId;
        this.pcdPublicKey = pcdPublicKey;
        this.pcdPrivateKey = pcdPrivateKey;
        this.oid = oid;
        this.encryptedResponse = encryptedResponse;
    }

    /** From a chip authentication run by JMRTD, which supplies the key id and key pair. */
    public CAResult(EACCAResult result, String oid, ResponseAPDU encryptedResponse) {
        this(result.getKeyId(), result.getPCDPublicKey(), result.getPCDPrivateKey(), oid, encryptedResponse);
    }

    public BigInteger getKeyId() {
        return keyId;
    }

    public PublicKey getPcdPublicKey() {
        return pcdPublicKey;
    }

    public PrivateKey getPcdPrivateKey() {
        return pcdPrivateKey;
    }

    public String getOid() {
        return oid;
    }

    public ResponseAPDU getEncryptedResponse() {
        return encryptedResponse;
    }
}
