/*
 * Flattens an EF.SOD into fields: the raw bytes, one hash slot for each data group from 1 to 16,
 * the algorithm names, the signed digest and certificate-related values. Each field is set through
 * its own setter and none has a getter, so the object is only written to and then read through
 * serialization. Byte arrays are stored as passed, with no copy.
 */
package nl.galtatia.logging.data.lds.datagroups;

/**
 * Summary of EF.SOD: the data-group hashes, the signature fields and the document signing
 * certificate (or why it is missing).
 */
public class EFSOD {
    /**
     * The raw bytes sit beside the parsed fields. With Gson's default settings, a byte array is
     * written as a JSON array of numbers.
     */
    private byte[] rawData;
    /**
     * There are sixteen slots, one per data-group number. A slot whose setter is never called
     * stays null and, with Gson's default settings, is left out of the JSON.
     */
    private byte[] dg1hash;
    private byte[] dg2hash;
    private byte[] dg3hash;
    private byte[] dg4hash;
    private byte[] dg5hash;
    private byte[] dg6hash;
    private byte[] dg7hash;
    private byte[] dg8hash;
    private byte[] dg9hash;
    private byte[] dg10hash;
    private byte[] dg11hash;
    private byte[] dg12hash;
    private byte[] dg13hash;
    private byte[] dg14hash;
    private byte[] dg15hash;
    private byte[] dg16hash;
    /**
     * This and signerInfoDigestAlgorithm are separate fields, so the log can show two different
     * values.
     */
    private String digestAlgorithm;
    private String digestEncryptionAlgorithm;
    /**
     * Nothing here forces only one of the certificate bytes and the error text to be set. The code
     * that fills them decides which, and both may stay null.
     */
    private byte[] docSigningCertificate;
    private String docSigningCertificateError;
    private byte[] encryptedDigest;
    /**
     * Kept as raw bytes rather than a printable name.
     */
    private byte[] issuerX500Principal;
    private String ldsVersion;
    /**
     * A string, so the serial number's size is not limited by a numeric type.
     */
    private String serialNumber;
    private String signerInfoDigestAlgorithm;
    private String unicodeVersion;

    public void setRawData(byte[] rawData) { this.rawData = rawData; }
    public void setDg1hash(byte[] hash) { this.dg1hash = hash; }
    public void setDg2hash(byte[] hash) { this.dg2hash = hash; }
    public void setDg3hash(byte[] hash) { this.dg3hash = hash; }
    public void setDg4hash(byte[] hash) { this.dg4hash = hash; }
    public void setDg5hash(byte[] hash) { this.dg5hash = hash; }
    public void setDg6hash(byte[] hash) { this.dg6hash = hash; }
    public void setDg7hash(byte[] hash) { this.dg7hash = hash; }
    public void setDg8hash(byte[] hash) { this.dg8hash = hash; }
    public void setDg9hash(byte[] hash) { this.dg9hash = hash; }
    public void setDg10hash(byte[] hash) { this.dg10hash = hash; }
    public void setDg11hash(byte[] hash) { this.dg11hash = hash; }
    public void setDg12hash(byte[] hash) { this.dg12hash = hash; }
    public void setDg13hash(byte[] hash) { this.dg13hash = hash; }
    public void setDg14hash(byte[] hash) { this.dg14hash = hash; }
    public void setDg15hash(byte[] hash) { this.dg15hash = hash; }
    public void setDg16hash(byte[] hash) { this.dg16hash = hash; }
    public void setDigestAlgorithm(String algorithm) { this.digestAlgorithm = algorithm; }
    public void setDigestEncryptionAlgorithm(String algorithm) { this.digestEncryptionAlgorithm = algorithm; }
    public void setDocSigningCertificate(byte[] certificate) { this.docSigningCertificate = certificate; }
    public void setDocSigningCertificateError(String error) { this.docSigningCertificateError = error; }
    public void setEncryptedDigest(byte[] encryptedDigest) { this.encryptedDigest = encryptedDigest; }
    public void setIssuerX500Principal(byte[] principal) { this.issuerX500Principal = principal; }
    public void setLdsVersion(String ldsVersion) { this.ldsVersion = ldsVersion; }
    public void setSerialNumber(String serialNumber) { this.serialNumber = serialNumber; }
    public void setSignerInfoDigestAlgorithm(String algorithm) { this.signerInfoDigestAlgorithm = algorithm; }
    public void setUnicodeVersion(String unicodeVersion) { this.unicodeVersion = unicodeVersion; }
}
