/*
 * Turns what a read produced into a VerificationStatus. verify runs the hash, document signer,
 * country signer, AA and EAC-CA checks in that order, each writing its verdict and reason into one
 * VerificationStatusBuilder, with a cancellation check between the steps. verifyPACECAM is a
 * second entry point: its verdict is kept in fields and, when it is called before verify on a read
 * without a CA result, becomes the EAC-CA verdict there. Exceptions inside a check are logged and
 * turned into a failed verdict rather than thrown, so one broken check leaves the others standing.
 */
package nl.galtatia.mrtd;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.galtatia.cert.TrustedCertStore;
import nl.galtatia.mrtd.model.ActiveAuthenticationResult;
import nl.galtatia.mrtd.model.CAResult;
import nl.galtatia.mrtd.model.DocumentType;
import nl.galtatia.mrtd.model.VerificationStatus;
import nl.galtatia.mrtd.model.VerificationStatus.ReasonCode;
import nl.galtatia.mrtd.model.VerificationStatus.Verdict;

import org.bouncycastle.asn1.cms.SignedData;
import org.jmrtd.Util;
import org.jmrtd.lds.CardSecurityFile;
import org.jmrtd.lds.ChipAuthenticationPublicKeyInfo;
import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.SecurityInfo;
import org.jmrtd.lds.SignedDataUtil;
import org.jmrtd.lds.icao.DG14File;
import org.jmrtd.protocol.PACECAMResult;
import org.jmrtd.protocol.PACEGMMappingResult;

/**
 * Passive and active authentication of a read document (ICAO 9303-11):
 * <ul>
 *     <li>HT: the data groups read hash to the values in EF.SOd;</li>
 *     <li>DS: EF.SOd is signed by the document signer certificate it carries;</li>
 *     <li>CS: that certificate is signed by a CSCA from the trusted stores (validity dates are
 *     not checked: an expired CSCA still vouches for the documents it signed);</li>
 *     <li>AA: the chip signed the challenge with the DG15 key;</li>
 *     <li>EAC-CA: the chip answered under the keys agreed with the DG14 key, or PACE-CAM showed
 *     the chip holds the EF.CardSecurity key.</li>
 * </ul>
 * One instance serves one read at a time.
 */
public class MRTDVerifier {
    private static final Logger LOGGER = Logger.getLogger("nl.galtatia");

    /**
     * Searched in iteration order by findCSCA, which returns the first CSCA whose key verifies the
     * certificate.
     */
    private final Collection<TrustedCertStore> trustedCertStores;
    private final ExceptionLogger exceptionLogger;
    /**
     * Volatile so that a cancel from another thread is seen; it is read only between steps, so a
     * step already running completes before the exception.
     */
    private volatile boolean cancelled;
    /**
     * Set by verifyPACECAM and cleared at the end of verify; while it is non-null and there is no
     * CA result, verifyEACCA reports it instead of looking at DG14. paceCAMReason is read only
     * alongside a non-null verdict.
     */
    private Verdict paceCAMVerdict;
    private ReasonCode paceCAMReason;

    MRTDVerifier(Collection<TrustedCertStore> trustedCertStores, ExceptionLogger exceptionLogger) {
        this.trustedCertStores = trustedCertStores;
        this.exceptionLogger = exceptionLogger;
    }

    /** Stops a running verification; it then throws a {@link CancellationException}. */
    public void cancel() {
        cancelled = true;
    }

    public VerificationStatus verify(DocumentType docType, VerifierConfig config, Object com, Map<Integer, byte[]> dgs, SODFile sod, ActiveAuthenticationResult aaResult, CAResult caResult) {
        VerificationStatusBuilder status = new VerificationStatusBuilder();
        // The data groups EF.SOd lists; AA and EAC-CA decide presence from this list, while the
        // hash check goes by the hashes and the bytes read.
        List<Integer> sodDGs = CardServiceUtil.getDGList(sod);
        checkCancelled();
        verifyHT(sod, dgs, status);
        checkCancelled();
        if (config.isDSCSVerificationEnabled()) {
            verifyDSCS(sod, status);
        } else {
            // With DS/CS checking off, both are reported present but not checked, and no chain is
            // attached.
            status.withDS(Verdict.PRESENT_NOT_CHECKED, ReasonCode.UNKNOWN);
            status.withCS(Verdict.PRESENT_NOT_CHECKED, ReasonCode.UNKNOWN, null);
        }
        checkCancelled();
        verifyAA(config, sodDGs, aaResult, status);
        checkCancelled();
        verifyEACCA(config, sodDGs, dgs, caResult, status);
        // Cleared so that a later read on this instance does not inherit this read's PACE-CAM
        // outcome.
        paceCAMVerdict = null;
        return status.build();
    }

    /**
     * PACE-CAM (ICAO 9303-11, 4.4.3.5): the chip's mapping key must equal its decrypted chip
     * authentication data times the static key in EF.CardSecurity, and EF.CardSecurity must be
     * signed by a document signer under a trusted CSCA. The outcome is the EAC-CA verdict.
     */
    public void verifyPACECAM(CardSecurityFile cardSecurity, PACECAMResult result, VerificationStatusBuilder verif) {
        // Starts pessimistic, so that any path stopping short ends failed. A key that does not
        // match leaves SIGNATURE_FAILURE, a match moves the reason to
        // UNTRUSTED_CERTIFICATE_FAILURE, and only a good signature with a found CSCA sets success.
        paceCAMVerdict = Verdict.PRESENT_FAILED;
        paceCAMReason = ReasonCode.SIGNATURE_FAILURE;
        try {
            // The casts expect generic mapping and EC keys; anything else throws
            // ClassCastException, which the catch below reports as an unexpected failure.
            ECPublicKey mappingKey = (ECPublicKey) ((PACEGMMappingResult) result.getMappingResult()).getPICCMappingPublicKey();
            // The chip authentication data is read as an unsigned big integer, the scalar for the
            // point check below.
            BigInteger chipAuthenticationData = Util.os2i(result.getChipAuthenticationData());
            for (SecurityInfo info : cardSecurity.getSecurityInfos()) {
                if (!(info instanceof ChipAuthenticationPublicKeyInfo)) {
                    continue;
                }
                ECPublicKey staticKey = (ECPublicKey) ((ChipAuthenticationPublicKeyInfo) info).getSubjectPublicKey();
                // The chip's mapping point must equal the scalar times the static point, computed
                // on the static key's curve parameters.
                if (Util.multiply(chipAuthenticationData, staticKey.getW(), staticKey.getParams()).equals(mappingKey.getW())) {
                    paceCAMReason = ReasonCode.UNTRUSTED_CERTIFICATE_FAILURE;
                    SignedData signedData = SignedDataUtil.readSignedData(new ByteArrayInputStream(cardSecurity.getEncoded()));
                    // The first certificate in the SignedData is taken as the signer.
                    X509Certificate signer = SignedDataUtil.getCertificates(signedData).get(0);
                    if (!verifySignature(signer, SignedDataUtil.getEContent(signedData), SignedDataUtil.getEncryptedDigest(signedData),
                            SignedDataUtil.getDigestEncryptionAlgorithm(signedData), SignedDataUtil.getSignerInfoDigestAlgorithm(signedData),
                            SignedDataUtil.getDigestEncryptionAlgorithmParams(signedData))) {
                        paceCAMReason = ReasonCode.SIGNATURE_FAILURE;
                    } else if (findCSCA(signer) != null) {
                        paceCAMVerdict = Verdict.PRESENT_SUCCEEDED;
                        paceCAMReason = ReasonCode.SUCCEEDED;
                    }
                    // Only the first static key that matches is judged; its outcome ends the
                    // search.
                    break;
                }
            }
        } catch (Exception e) {
            log("PACE-CAM check failed", e);
            paceCAMReason = ReasonCode.UNEXPECTED_EXCEPTION_FAILURE;
        }
        // Written to the caller's builder at once, as well as kept in the fields for verify.
        verif.withEACCA(paceCAMVerdict, paceCAMReason, null);
    }

    private void verifyHT(SODFile sod, Map<Integer, byte[]> dgs, VerificationStatusBuilder status) {
        try {
            // One digest instance serves all groups; digest(bytes) resets it after each call, so
            // the hashes do not mix.
            MessageDigest digest = Util.getMessageDigest(sod.getDigestAlgorithm());
            Map<Integer, Boolean> matches = new TreeMap<>();
            for (Map.Entry<Integer, byte[]> entry : sod.getDataGroupHashes().entrySet()) {
                byte[] bytes = dgs.get(entry.getKey());
                // Data groups that were not read (not allowed, protected) cannot be checked.
                if (bytes != null) {
                    matches.put(entry.getKey(), MessageDigest.isEqual(digest.digest(bytes), entry.getValue()));
                }
            }
            // Any mismatch fails the whole check even when others match, and an empty map (no
            // listed group read) gives not-checked. For example, DG1 true and DG2 false gives
            // failed, with both entries attached.
            if (matches.containsValue(false)) {
                status.withHT(Verdict.PRESENT_FAILED, ReasonCode.HASH_MISMATCH_FAILURE, matches);
            } else if (matches.isEmpty()) {
                status.withHT(Verdict.PRESENT_NOT_CHECKED, ReasonCode.UNKNOWN, matches);
            } else {
                status.withHT(Verdict.PRESENT_SUCCEEDED, ReasonCode.SUCCEEDED, matches);
            }
        } catch (Exception e) {
            log("Hash check failed", e);
            status.withHT(Verdict.PRESENT_FAILED, ReasonCode.UNEXPECTED_EXCEPTION_FAILURE, null);
        }
    }

    private void verifyDSCS(SODFile sod, VerificationStatusBuilder status) {
        // Read outside the try. The chain starts empty and then takes the signer and, once found,
        // its CSCA.
        X509Certificate documentSigner = sod.getDocSigningCertificate();
        List<Certificate> chain = new ArrayList<>();
        try {
            if (documentSigner == null) {
                // Without a signer neither check can run, so both fail and the CSCA search is
                // skipped.
                status.withDS(Verdict.PRESENT_FAILED, ReasonCode.SIGNATURE_FAILURE);
                status.withCS(Verdict.PRESENT_FAILED, ReasonCode.UNTRUSTED_CERTIFICATE_FAILURE, chain);
                return;
            }
            chain.add(documentSigner);
            // getEContent checks the signed message digest against the security object.
            boolean signed = verifySignature(documentSigner, sod.getEContent(), sod.getEncryptedDigest(), sod.getDigestEncryptionAlgorithm(),
                    sod.getSignerInfoDigestAlgorithm(), sod.getDigestEncryptionAlgorithmParams());
            status.withDS(signed ? Verdict.PRESENT_SUCCEEDED : Verdict.PRESENT_FAILED, signed ? ReasonCode.SUCCEEDED : ReasonCode.SIGNATURE_FAILURE);
        } catch (Exception e) {
            log("Document signature check failed", e);
            // A SignatureException counts as a bad signature and anything else as unexpected; the
            // CSCA search below runs either way.
            status.withDS(Verdict.PRESENT_FAILED, e instanceof SignatureException ? ReasonCode.SIGNATURE_FAILURE : ReasonCode.UNEXPECTED_EXCEPTION_FAILURE);
        }
        try {
            // The CS result does not depend on the DS result: a signer whose EF.SOd signature
            // failed can still chain to a trusted CSCA.
            X509Certificate csca = findCSCA(documentSigner);
            if (csca == null) {
                status.withCS(Verdict.PRESENT_FAILED, ReasonCode.UNTRUSTED_CERTIFICATE_FAILURE, chain);
            } else {
                chain.add(csca);
                status.withCS(Verdict.PRESENT_SUCCEEDED, ReasonCode.SUCCEEDED, chain);
            }
        } catch (Exception e) {
            log("Country signer check failed", e);
            status.withCS(Verdict.PRESENT_FAILED, ReasonCode.UNEXPECTED_EXCEPTION_FAILURE, chain);
        }
    }

    /** The trusted CSCA named as issuer of the certificate whose key verifies its signature. */
    private X509Certificate findCSCA(X509Certificate certificate) throws GeneralSecurityException {
        // Only CSCAs whose subject equals the certificate's issuer are tried, in store order; null
        // means none of them verified it.
        for (TrustedCertStore store : trustedCertStores) {
            for (X509Certificate csca : store.getCertificates()) {
                if (!csca.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
                    continue;
                }
                try {
                    certificate.verify(csca.getPublicKey(), Util.getBouncyCastleProvider());
                    return csca;
                } catch (GeneralSecurityException e) {
                    // Another CSCA with the same name (after a key change) may fit.
                    LOGGER.log(Level.FINE, "CSCA with matching name did not sign the certificate", e);
                }
            }
        }
        return null;
    }

    private void verifyAA(VerifierConfig config, List<Integer> sodDGs, ActiveAuthenticationResult aaResult, VerificationStatusBuilder status) {
        // Presence follows EF.SOd listing DG15, whether or not DG15 itself was read.
        if (!sodDGs.contains(15)) {
            status.withAA(Verdict.NOT_PRESENT, ReasonCode.NOT_SUPPORTED, null);
        } else if (!config.isAAEnabled() || aaResult == null) {
            // With AA switched off or no AA result, it is reported present but not checked, and
            // any result is still attached.
            status.withAA(Verdict.PRESENT_NOT_CHECKED, ReasonCode.PRESENCE_DETECTED, aaResult);
        } else if (aaResult.getResponse() == null) {
            // A result without a response counts as a failed AA.
            status.withAA(Verdict.PRESENT_FAILED, ReasonCode.UNEXPECTED_EXCEPTION_FAILURE, aaResult);
        } else {
            try {
                boolean valid = verifyAASignature(aaResult);
                status.withAA(valid ? Verdict.PRESENT_SUCCEEDED : Verdict.PRESENT_FAILED, valid ? ReasonCode.SUCCEEDED : ReasonCode.SIGNATURE_FAILURE, aaResult);
            } catch (Exception e) {
                log("AA signature check failed", e);
                // Every exception here, including an unknown trailer hash identifier, is reported
                // as a signature failure rather than an unexpected one.
                status.withAA(Verdict.PRESENT_FAILED, ReasonCode.SIGNATURE_FAILURE, aaResult);
            }
        }
    }

    /**
     * RSA: ISO/IEC 9796-2 scheme 1 with partial message recovery; the trailer names the digest
     * (0xBC: SHA-1). ECDSA: a plain (r || s) signature over the challenge.
     */
    private static boolean verifyAASignature(ActiveAuthenticationResult aaResult) throws GeneralSecurityException {
        PublicKey publicKey = aaResult.getAAConfig().getPublicKey();
        byte[] challenge = aaResult.getChallenge();
        byte[] response = aaResult.getResponse();
        if (!(publicKey instanceof RSAPublicKey)) {
            // The ECDSA name is rewritten for BouncyCastle, for example SHA256withECDSA to
            // SHA256withPLAIN-ECDSA, which takes the signature as bare r and s.
            Signature signature = Signature.getInstance(aaResult.getAAConfig().getSignatureAlgorithm().replace("withECDSA", "withPLAIN-ECDSA"), Util.getBouncyCastleProvider());
            signature.initVerify(publicKey);
            signature.update(challenge);
            return signature.verify(response);
        }
        RSAPublicKey rsaKey = (RSAPublicKey) publicKey;
        // Raw RSA: the response, read as unsigned, is raised to the public exponent modulo n and
        // padded to the modulus length; a 1024-bit modulus gives 128 bytes.
        byte[] plain = Util.i2os(new BigInteger(1, response).modPow(rsaKey.getPublicExponent(), rsaKey.getModulus()), (rsaKey.getModulus().bitLength() + 7) / 8);
        // A last byte of 0xBC is the one-byte trailer. Any other last byte takes the two-byte
        // form, in which the byte before it names the digest.
        int trailerLength = (plain[plain.length - 1] & 0xFF) == 0xBC ? 1 : 2;
        MessageDigest digest = Util.getMessageDigest(trailerLength == 1 ? "SHA-1" : digestForTrailer(plain[plain.length - 2]));
        int digestLength = digest.getDigestLength();
        // The recovered message part and then the challenge are hashed in that order; the result
        // must equal the digest that sits just before the trailer.
        digest.update(Util.recoverMessage(digestLength, plain));
        digest.update(challenge);
        // Takes the digest from just before the trailer. With 128 bytes, a 0xBC trailer and SHA-1,
        // expected is plain[107..127); with 256 bytes, a two-byte trailer and SHA-256, it is
        // plain[222..254).
        byte[] expected = Arrays.copyOfRange(plain, plain.length - trailerLength - digestLength, plain.length - trailerLength);
        return MessageDigest.isEqual(digest.digest(), expected);
    }

    /** Hash identifiers of ISO/IEC 10118-3 as used in ISO/IEC 9796-2 trailers. */
    private static String digestForTrailer(byte hashId) throws GeneralSecurityException {
        // Any other identifier throws, and verifyAA then reports a signature failure.
        switch (hashId) {
            case 0x33:
                return "SHA-1";
            case 0x34:
                return "SHA-256";
            case 0x35:
                return "SHA-512";
            case 0x36:
                return "SHA-384";
            case 0x38:
                return "SHA-224";
            default:
                throw new GeneralSecurityException("Unknown ISO 9796-2 hash identifier " + hashId);
        }
    }

    private void verifyEACCA(VerifierConfig config, List<Integer> sodDGs, Map<Integer, byte[]> dgs, CAResult caResult, VerificationStatusBuilder status) {
        // When verifyPACECAM ran and there is no CA result, its verdict stands for EAC-CA and DG14
        // is not consulted.
        if (caResult == null && paceCAMVerdict != null) {
            status.withEACCA(paceCAMVerdict, paceCAMReason, null);
            return;
        }
        try {
            ChipAuthenticationPublicKeyInfo keyInfo = null;
            // DG14 must be both listed in EF.SOd and read; otherwise the chip authentication key
            // counts as absent.
            if (sodDGs.contains(14) && dgs.get(14) != null) {
                // The key id from the CA result selects among DG14's keys; without a CA result,
                // null is passed.
                keyInfo = SecurityInfoUtil.getChipAuthenticationPublicKeyInfo(caResult == null ? null : caResult.getKeyId(),
                        new DG14File(new ByteArrayInputStream(dgs.get(14))).getSecurityInfos());
            }
            if (keyInfo == null) {
                status.withEACCA(Verdict.NOT_PRESENT, ReasonCode.NOT_SUPPORTED, caResult);
            } else if (!config.isEACCAEnabled() || caResult == null) {
                status.withEACCA(Verdict.PRESENT_NOT_CHECKED, ReasonCode.PRESENCE_DETECTED, caResult);
            } else if (caResult.getEncryptedResponse() == null) {
                // Without a response, only chip authentication done by JMRTD before the data groups
                // (no OID kept) succeeded: the data groups were read under its keys.
                boolean early = caResult.getOid() == null;
                status.withEACCA(early ? Verdict.PRESENT_SUCCEEDED : Verdict.PRESENT_FAILED, early ? ReasonCode.SUCCEEDED : ReasonCode.UNEXPECTED_EXCEPTION_FAILURE, caResult);
            } else if (caResult.getPcdPrivateKey() == null) {
                // Parameters made by the server: only the server can check the response.
                status.withEACCA(Verdict.PRESENT_NOT_CHECKED, ReasonCode.PRESENCE_DETECTED, caResult);
            } else {
                // A chip response with a locally held terminal private key is checked here against
                // the DG14 public key.
                boolean valid = BlindedCAProtocol.isValidResponse(caResult, keyInfo.getSubjectPublicKey());
                status.withEACCA(valid ? Verdict.PRESENT_SUCCEEDED : Verdict.PRESENT_FAILED, valid ? ReasonCode.SUCCEEDED : ReasonCode.SIGNATURE_FAILURE, caResult);
            }
        } catch (Exception e) {
            log("EAC-CA check failed", e);
            // Failures in parsing DG14 or in the response check end here as an unexpected failure.
            status.withEACCA(Verdict.PRESENT_FAILED, ReasonCode.UNEXPECTED_EXCEPTION_FAILURE, caResult);
        }
    }

    private static boolean verifySignature(X509Certificate signer, byte[] signedBytes, byte[] signatureBytes, String encryptionAlgorithm,
                                           String digestAlgorithm, AlgorithmParameterSpec params) throws GeneralSecurityException {
        String algorithm = encryptionAlgorithm;
        // Builds a JCA name from the two algorithm fields: ECDSA with SHA-256 gives
        // SHA256withECDSA, and SSAwithRSA/PSS with SHA-256 gives SHA256withRSA/PSS. A name that
        // already contains "with" is used as it stands.
        if ("SSAwithRSA/PSS".equals(algorithm)) {
            algorithm = digestAlgorithm.replace("-", "") + "withRSA/PSS";
        } else if (!algorithm.contains("with")) {
            algorithm = digestAlgorithm.replace("-", "") + "with" + algorithm;
        }
        Signature signature = Signature.getInstance(algorithm, Util.getBouncyCastleProvider());
        // Parameters such as those for PSS are set before initVerify.
        if (params != null) {
            signature.setParameter(params);
        }
        signature.initVerify(signer.getPublicKey());
        signature.update(signedBytes);
        return signature.verify(signatureBytes);
    }

    /**
     * Throws out of verify, past the per-check catch blocks, because it runs between the steps
     * rather than inside them.
     */
    private void checkCancelled() {
        if (cancelled) {
            throw new CancellationException("Verification cancelled");
        }
    }

    /**
     * Each recovered exception goes both to the package logger and to the caller's
     * ExceptionLogger.
     */
    private void log(String message, Exception e) {
        LOGGER.log(Level.WARNING, message, e);
        exceptionLogger.log(Level.WARNING, e);
    }
}
