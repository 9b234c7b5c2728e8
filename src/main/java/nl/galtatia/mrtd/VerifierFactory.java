package nl.galtatia.mrtd;

import java.util.Collection;
import java.util.Collections;

import nl.galtatia.cert.TrustedCertStore;

public class VerifierFactory {

    /** The given verifier, or one without trusted CSCAs (its country signer check fails). */
    public static MRTDVerifier getVerifier(MRTDVerifier verifier) {
        // A null argument gives a new verifier on each call, with an empty store list and a fresh
        // ExceptionLoggerAdapter.
        return verifier != null ? verifier : new MRTDVerifier(Collections.<TrustedCertStore>emptyList(), new ExceptionLoggerAdapter());
    }

    /** A verifier that trusts the CSCA certificates in the given stores. */
    public MRTDVerifier getVerifierFromTrustedCertStores(Collection<TrustedCertStore> trustedCertStores, ExceptionLogger exceptionLogger) {
        return new MRTDVerifier(trustedCertStores, exceptionLogger);
    }
}
