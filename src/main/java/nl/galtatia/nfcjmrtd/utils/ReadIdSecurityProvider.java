/*
 * JCA provider that maps the CertStore type BKS to a named implementing class.
 */
package nl.galtatia.nfcjmrtd.utils;

import java.security.Provider;

public class ReadIdSecurityProvider extends Provider {

    public ReadIdSecurityProvider() {
        super("ReadID-NFC", 0.1, "ReadID-NFC Security Provider");
        put("CertStore.BKS", "nl.galtatia.cert.KeyStoreCertStoreSpi");
    }
}
