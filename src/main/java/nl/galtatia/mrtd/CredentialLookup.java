package nl.galtatia.mrtd;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jmrtd.cert.CVCPrincipal;
import org.jmrtd.cert.CardVerifiableCertificate;

/**
 * Finds terminal authentication credentials in key stores. Key entries are opened with an empty
 * password.
 */
public class CredentialLookup {
    private static final Logger LOGGER = Logger.getLogger("nl.galtatia");

    /**
     * @return the first key entry whose card verifiable chain starts at the given CVCA, or null
     */
    public static EACTACredentials find(CVCPrincipal cvcaReference, List<KeyStore> keyStores) {
        for (KeyStore keyStore : keyStores) {
            try {
                // Aliases are scanned in key store order, and stores in list order; the first
                // match overall wins.
                for (String alias : Collections.list(keyStore.aliases())) {
                    Certificate[] chain = keyStore.getCertificateChain(alias);
                    // Entries that are not key entries give null here and are skipped below.
                    Key key = keyStore.isKeyEntry(alias) ? keyStore.getKey(alias, new char[0]) : null;
                    if (!(key instanceof PrivateKey) || chain == null || chain.length == 0) {
                        continue;
                    }
                    // Key stores keep the terminal certificate first; terminal authentication
                    // wants the certificate closest to the CVCA first.
                    Certificate[] ordered = new Certificate[chain.length];
                    for (int i = 0; i < chain.length; i++) {
                        ordered[i] = chain[chain.length - 1 - i];
                    }
                    // Only the first certificate after reversal is tested against the CVCA.
                    if (ordered[0] instanceof CardVerifiableCertificate && startsAt((CardVerifiableCertificate) ordered[0], cvcaReference)) {
                        return new EACTACredentials((PrivateKey) key, ordered);
                    }
                }
            } catch (GeneralSecurityException e) {
                LOGGER.log(Level.WARNING, "Could not search key store for EAC-TA credentials", e);
            }
        }
        return null;
    }

    private static boolean startsAt(CardVerifiableCertificate certificate, CVCPrincipal cvcaReference) throws GeneralSecurityException {
        // Matches a certificate issued by the CVCA, or the CVCA certificate itself.
        return cvcaReference.equals(certificate.getAuthorityReference()) || cvcaReference.equals(certificate.getHolderReference());
    }
}
