package nl.galtatia.cert;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertStore;

import nl.galtatia.nfcjmrtd.utils.ReadIdSecurityProvider;

/**
 * Helpers for certificate stores.
 */
public class CertUtil {
    /**
     * The certificates in the key store as a trusted certificate store; it reads the key store
     * when asked, so later changes to it show.
     */
    public static TrustedCertStore getAsTrustedCertStore(String name, KeyStore keyStore) throws GeneralSecurityException {
        // The "BKS" store from ReadIdSecurityProvider is built over Parameters; the key store must
        // already be loaded.
        final CertStore certStore = CertStore.getInstance("BKS", new KeyStoreCertStoreSpi.Parameters(keyStore), new ReadIdSecurityProvider());
        return new TrustedCertStore(name, certStore);
    }
}
