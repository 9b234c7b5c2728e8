package nl.galtatia.logging.data.lds.datagroups.icao;

/**
 * DG15 (Active Authentication public key): the raw file and the key algorithm.
 */
public class ICAODG15 {
    private byte[] rawData;
    /**
     * Algorithm name of the Active Authentication key, kept next to the raw file.
     */
    private String publicKeyAlgorithm;

    public void setRawData(byte[] rawData) { this.rawData = rawData; }
    public void setPublicKeyAlgorithm(String algorithm) { this.publicKeyAlgorithm = algorithm; }
}
