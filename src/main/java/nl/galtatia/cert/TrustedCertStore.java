package nl.galtatia.cert;

import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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
        for (Object certificate : certStore.getCertificates(new X509CertSelector())) {
            certificates.add((X509Certificate) certificate);
        }
        return certificates;
    }

    /** Every certificate in this store as a trust anchor, e.g. for PKIX path validation. */
    public Set<TrustAnchor> getTrustAnchors() throws CertStoreException {
        final Set<TrustAnchor> anchors = new HashSet<>();
        for (X509Certificate certificate : getCertificates()) {
            anchors.add(new TrustAnchor(certificate, null));
        }
        return anchors;
    }

    public String getName() {
        return name;
    }
}
