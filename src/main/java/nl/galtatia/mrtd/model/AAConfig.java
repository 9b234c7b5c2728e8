package nl.galtatia.mrtd.model;

import java.security.PublicKey;

/**
 * What active authentication needs: the chip's public key (DG15) and the digest and signature
 * algorithms to use with it.
 */
public class AAConfig {
    /**
     * All three values are fixed at construction. Nothing is checked, so any of them may be null.
     */
    private final PublicKey publicKey;
    private final String digestAlgorithm;
    private final String signatureAlgorithm;

    public AAConfig(PublicKey publicKey, String digestAlgorithm, String signatureAlgorithm) {
        this.publicKey = publicKey;
        this.digestAlgorithm = digestAlgorithm;
        this.signatureAlgorithm = signatureAlgorithm;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    public String getDigestAlgorithm() {
        return digestAlgorithm;
    }

    public String getSignatureAlgorithm() {
        return signatureAlgorithm;
    }
}
