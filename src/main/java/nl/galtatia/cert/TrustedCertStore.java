/*
 * A CertStore paired with a name. getCertificates queries it with an X509CertSelector that sets no
 * criteria, which matches only X.509 certificates, and casts each match to X509Certificate.
 */
package nl.galtatia.cert;

import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * A named store of trusted (CSCA) certificates.
 */
public class TrustedCertStore {
    private final String name;
    private final CertStore certStore;

    public TrustedCertStore(String name, CertStore certStore) {
        this.name = name;
        this.certStore = certStore;
    }

    /** The X.509 certificates in this store. */
    public List<X509Certificate> getCertificates() throws CertStoreException {
        final List<X509Certificate> certificates = new ArrayList<>();
        // Each call builds a new list, and any CertStoreException from the store passes straight
        // to the caller.
        for (Object certificate : certStore.getCertificates(new X509CertSelector())) {
            certificates.add((X509Certificate) certificate);
        }
        return certificates;
    }
}
