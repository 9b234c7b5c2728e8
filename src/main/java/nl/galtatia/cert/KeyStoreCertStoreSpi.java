/*
 * CertStore.getInstance creates this SPI with a Parameters object. Each certificate query walks
 * every alias in the key store again and keeps the certificate entries that the selector matches,
 * so results follow the key store's contents at the time of the call. CRL queries always return an
 * empty list.
 */
package nl.galtatia.cert;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CRL;
import java.security.cert.CRLSelector;
import java.security.cert.CertSelector;
import java.security.cert.CertStoreException;
import java.security.cert.CertStoreParameters;
import java.security.cert.CertStoreSpi;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * A certificate store over the certificates in a {@link KeyStore}, given as {@link Parameters}.
 * It holds no CRLs.
 */
public class KeyStoreCertStoreSpi extends CertStoreSpi {
    private final KeyStore keyStore;

    /**
     * params must be a Parameters instance; CertUtil passes one through CertStore.getInstance.
     */
    public KeyStoreCertStoreSpi(CertStoreParameters params) throws InvalidAlgorithmParameterException {
        super(params);
        keyStore = ((Parameters) params).keyStore;
    }

    @Override
    public Collection<? extends Certificate> engineGetCertificates(CertSelector selector) throws CertStoreException {
        try {
            final List<Certificate> certificates = new ArrayList<>();
            for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements(); ) {
                final Certificate certificate = keyStore.getCertificate(aliases.nextElement());
                // Aliases without a certificate give null and are skipped; a null selector keeps
                // every certificate.
                if (certificate != null && (selector == null || selector.match(certificate))) {
                    certificates.add(certificate);
                }
            }
            return certificates;
        } catch (KeyStoreException e) {
            // Key store failures, such as a key store that was never loaded, come out as
            // CertStoreException.
            throw new CertStoreException(e);
        }
    }

    @Override
    public Collection<? extends CRL> engineGetCRLs(CRLSelector selector) {
        return Collections.emptyList();
    }

    /** The key store a {@link KeyStoreCertStoreSpi} reads from. */
    public static class Parameters implements CertStoreParameters {
        private final KeyStore keyStore;

        public Parameters(KeyStore keyStore) {
            this.keyStore = keyStore;
        }

        /**
         * The copy shares the same key store, and only the wrapper is new, so the clone that
         * CertStore keeps still reads the caller's key store.
         */
        @Override
        public Object clone() {
            return new Parameters(keyStore);
        }
    }
}
