package nl.galtatia.logging.data;

/**
 * The chip-authentication key used: its id, a hash of the key and the protocol OID.
 */
public class EACCAResult {
    private String keyHash;
    private String keyId;
    /**
     * The name is capitalised; with Gson's default naming the JSON key is "OID".
     */
    private String OID;

    public void setKeyHash(String keyHash) { this.keyHash = keyHash; }
    public void setKeyId(String keyId) { this.keyId = keyId; }
    public void setOID(String oid) { this.OID = oid; }
}
