package nl.galtatia.logging.data;

/**
 * Algorithms and the encoded public key (DG15) used for Active Authentication.
 */
public class AAConfig {
    private String digestAlgorithm;
    private byte[] publicKey;
    private String signatureAlgorithm;

    /**
     * Three arguments by position, with a String on each side of the key, so swapping the two
     * algorithm names still compiles. The key array is stored as given, not copied.
     */
    public static AAConfig of(String digestAlgorithm, byte[] publicKey, String signatureAlgorithm) {
        final AAConfig config = new AAConfig();
        config.digestAlgorithm = digestAlgorithm;
        config.publicKey = publicKey;
        config.signatureAlgorithm = signatureAlgorithm;
        return config;
    }
}
