package nl.galtatia.mrtd;

import java.security.PrivateKey;
import java.security.cert.Certificate;

/**
 * Terminal key with its card verifiable certificate chain, ordered from the CVCA side to the
 * terminal certificate.
 */
public class EACTACredentials {
    private final PrivateKey privateKey;
    private final Certificate[] chain;

    public EACTACredentials(PrivateKey privateKey, Certificate[] chain) {
        this.privateKey = privateKey;
        // The array is stored and returned as given, so later changes by the caller show through.
        this.chain = chain;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public Certificate[] getChain() {
        return chain;
    }
}
