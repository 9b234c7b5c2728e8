/*
 * Builds a small RSA PKI once per class and runs a verifier made by VerifierFactory over hand-made
 * EF.SOd files and active-authentication results. The PKI holds a CSCA, a second CSCA with the
 * same name but another key, and a document signer issued by the first. Each test changes one
 * input: the data groups read, the trusted CSCAs, the key that signed the SOD, whether DS/CS or AA
 * checking is on, or how the AA response was signed. It then reads that check's verdict and reason
 * from the VerificationStatus; the keys and certificates set in makePki are shared by all tests.
 */
package nl.galtatia.mrtd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;

import javax.security.auth.x500.X500Principal;

import nl.galtatia.cert.TrustedCertStore;
import nl.galtatia.mrtd.model.AAConfig;
import nl.galtatia.mrtd.model.ActiveAuthenticationResult;
import nl.galtatia.mrtd.model.DocumentType;
import nl.galtatia.mrtd.model.VerificationStatus;
import nl.galtatia.mrtd.model.VerificationStatus.ReasonCode;
import nl.galtatia.mrtd.model.VerificationStatus.Verdict;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.signers.ISO9796d2Signer;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.jmrtd.lds.SODFile;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The verdicts of passive and active authentication, as the reader gets them from a verifier
 * made by {@link VerifierFactory} (the end-to-end reads cover the plain successes and the
 * altered DG1).
 */
public class VerdictRulesTest {
    /**
     * Every certificate's issuer carries this one name, so the two CSCAs can be told apart only by
     * their keys.
     */
    private static final X500Principal CSCA_NAME = new X500Principal("CN=Rules CSCA,C=UT");
    /**
     * Minimal TLV data groups whose first bytes are the ICAO tags of DG1, DG2 and DG15; only their
     * SHA-256 hashes in the SOD matter.
     */
    private static final byte[] DG1 = {0x61, 0x03, 0x5F, 0x1F, 0x00};
    private static final byte[] DG2 = {0x75, 0x02, 0x7F, 0x61};
    private static final byte[] DG15 = {0x6F, 0x01, 0x00};
    /**
     * otherKeys serves as the second CSCA's key, the forging SOD signer and the chip's RSA AA key.
     */
    private static KeyPair dsKeys, otherKeys;
    private static X509Certificate csca, sameNameOtherKeyCsca, ds;

    @BeforeClass
    public static void makePki() throws Exception {
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(1024);
        KeyPair cscaKeys = rsa.generateKeyPair();
        dsKeys = rsa.generateKeyPair();
        otherKeys = rsa.generateKeyPair();
        // The CSCA is self-signed; ds is signed with the CSCA's private key, so it verifies under
        // csca but not under sameNameOtherKeyCsca.
        csca = certificate(CSCA_NAME, cscaKeys, cscaKeys.getPrivate());
        sameNameOtherKeyCsca = certificate(CSCA_NAME, otherKeys, otherKeys.getPrivate());
        ds = certificate(new X500Principal("CN=Rules DS,C=UT"), dsKeys, cscaKeys.getPrivate());
    }

    @Test
    public void hashTableJudgesOnlyTheDataGroupsRead() throws Exception {
        SODFile sod = sod(dsKeys.getPrivate(), true);

        // The SOD lists DG1, DG2 and DG15, but only DG1 and DG2 are passed; the hash verdict
        // succeeds, with matches reported only for those two.
        VerificationStatus partlyRead = verify(verifier(csca), config(true, true), Map.of(1, DG1, 2, DG2), sod, null);
        assertEquals(Verdict.PRESENT_SUCCEEDED, partlyRead.getHT());
        assertEquals(Map.of(1, true, 2, true), partlyRead.getDGHashMatches());

        VerificationStatus noneRead = verify(verifier(csca), config(true, true), Map.of(), sod, null);
        // With no data groups read there is nothing to compare, so HT is present but not checked.
        assertEquals(Verdict.PRESENT_NOT_CHECKED, noneRead.getHT());
    }

    @Test
    public void signerChainNeedsTheSignatureAndACscaWhoseKeyFits() throws Exception {
        // The wrong-key CSCA is listed first, yet the verifier still reaches csca, whose key
        // verifies ds, and the chain ends there.
        VerificationStatus rollover = verify(verifier(sameNameOtherKeyCsca, csca), config(true, true), Map.of(), sod(dsKeys.getPrivate(), true), null);
        assertEquals(Verdict.PRESENT_SUCCEEDED, rollover.getDS());
        assertEquals(Verdict.PRESENT_SUCCEEDED, rollover.getCS());
        assertEquals(List.of(ds, csca), rollover.getCertificateChain());

        VerificationStatus wrongKey = verify(verifier(sameNameOtherKeyCsca), config(true, true), Map.of(), sod(dsKeys.getPrivate(), true), null);
        // The issuer name matches but the key does not, which counts as an untrusted certificate
        // rather than a signature failure.
        assertEquals(Verdict.PRESENT_FAILED, wrongKey.getCS());
        assertEquals(ReasonCode.UNTRUSTED_CERTIFICATE_FAILURE, wrongKey.getCSReason());

        // The SOD embeds the genuine ds certificate but is signed with otherKeys, so the DS
        // signature check fails.
        VerificationStatus forged = verify(verifier(csca), config(true, true), Map.of(), sod(otherKeys.getPrivate(), true), null);
        assertEquals(Verdict.PRESENT_FAILED, forged.getDS());
        assertEquals(ReasonCode.SIGNATURE_FAILURE, forged.getDSReason());

        // With DS/CS checking off, even the forged SOD gets PRESENT_NOT_CHECKED for both verdicts.
        VerificationStatus off = verify(verifier(csca), config(false, true), Map.of(), sod(otherKeys.getPrivate(), true), null);
        assertEquals(Verdict.PRESENT_NOT_CHECKED, off.getDS());
        assertEquals(Verdict.PRESENT_NOT_CHECKED, off.getCS());
    }

    @Test
    public void activeAuthenticationVerdicts() throws Exception {
        SODFile sod = sod(dsKeys.getPrivate(), true);
        byte[] challenge = {1, 2, 3, 4, 5, 6, 7, 8};
        KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
        ec.initialize(256);
        KeyPair chipEc = ec.generateKeyPair();
        // The chip's public AA keys with their digest and signature algorithms: the RSA key is
        // otherKeys, and the EC key is a fresh 256-bit pair.
        AAConfig rsaConfig = new AAConfig(otherKeys.getPublic(), "SHA-256", "SHA256withRSA");
        AAConfig ecConfig = new AAConfig(chipEc.getPublic(), "SHA-256", "SHA256withECDSA");

        assertAA(Verdict.PRESENT_SUCCEEDED, ReasonCode.SUCCEEDED, sod, true,
                new ActiveAuthenticationResult(rsaConfig, challenge, signSha256Iso9796(otherKeys.getPrivate(), challenge)));
        assertAA(Verdict.PRESENT_SUCCEEDED, ReasonCode.SUCCEEDED, sod, true,
                new ActiveAuthenticationResult(ecConfig, challenge, sign("SHA256withPLAIN-ECDSA", chipEc.getPrivate(), challenge)));
        assertAA(Verdict.PRESENT_FAILED, ReasonCode.SIGNATURE_FAILURE, sod, true,
                new ActiveAuthenticationResult(rsaConfig, challenge, sign("SHA1withRSA/ISO9796-2", otherKeys.getPrivate(), new byte[106], new byte[8])));
        // A missing response is reported as an unexpected exception, not as a bad signature.
        assertAA(Verdict.PRESENT_FAILED, ReasonCode.UNEXPECTED_EXCEPTION_FAILURE, sod, true, new ActiveAuthenticationResult(rsaConfig, challenge, null));
        // With AA off, a result still marks AA present with PRESENCE_DETECTED, and it is left
        // unchecked.
        assertAA(Verdict.PRESENT_NOT_CHECKED, ReasonCode.PRESENCE_DETECTED, sod, false, new ActiveAuthenticationResult(rsaConfig, challenge, null));
        // Without DG15 in the SOD and with no result, AA is not present and not supported.
        assertAA(Verdict.NOT_PRESENT, ReasonCode.NOT_SUPPORTED, sod(dsKeys.getPrivate(), false), true, null);
    }

    @Test
    public void cancelledVerifierStopsVerifying() throws Exception {
        MRTDVerifier verifier = verifier(csca);
        // Cancelling before verify makes verify throw CancellationException instead of returning a
        // status.
        verifier.cancel();
        assertThrows(CancellationException.class, () -> verify(verifier, config(true, true), Map.of(1, DG1), sod(dsKeys.getPrivate(), true), null));
    }

    private static void assertAA(Verdict verdict, ReasonCode reason, SODFile sod, boolean aaEnabled, ActiveAuthenticationResult result) {
        VerificationStatus status = verify(verifier(csca), config(true, aaEnabled), Map.of(), sod, result);
        assertEquals(verdict, status.getAA());
        assertEquals(reason, status.getAAReason());
    }

    private static VerificationStatus verify(MRTDVerifier verifier, VerifierConfig config, Map<Integer, byte[]> dgs, SODFile sod, ActiveAuthenticationResult aa) {
        // The null arguments leave the verifier's other inputs empty, so each status rests only on
        // the config, data groups, SOD and AA result.
        return verifier.verify(DocumentType.ICAO_MRTD, config, null, dgs, sod, aa, null);
    }

    private static MRTDVerifier verifier(X509Certificate... cscas) {
        try {
            // The CSCAs enter a collection CertStore in the given order, which the rollover case
            // varies.
            CertStore store = CertStore.getInstance("Collection", new CollectionCertStoreParameters(List.of(cscas)));
            // The logging callback discards every message.
            return new VerifierFactory().getVerifierFromTrustedCertStores(List.of(new TrustedCertStore("csca", store)), (level, t) -> { });
        } catch (Exception e) {
            // Checked setup failures become AssertionError, so callers such as assertAA need no
            // throws clause.
            throw new AssertionError(e);
        }
    }

    private static VerifierConfig config(boolean dscs, boolean aa) {
        // EAC chip authentication is off in every config, leaving only the DS/CS and AA switches
        // to vary.
        return new VerifierConfigBuilder().withDSCSVerificationEnabled(dscs).withAAEnabled(aa).withEACCAEnabled(false).build();
    }

    /** EF.SOd over DG1, DG2 (and DG15) with the DS certificate, signed with the given key. */
    private static SODFile sod(PrivateKey signer, boolean withDG15) throws Exception {
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        // TreeMap keeps the hashes in data-group order.
        Map<Integer, byte[]> hashes = new TreeMap<>(Map.of(1, sha256.digest(DG1), 2, sha256.digest(DG2)));
        if (withDG15) {
            // Leaving DG15's hash out is how the last AA case reaches NOT_PRESENT.
            hashes.put(15, sha256.digest(DG15));
        }
        // The genuine DS certificate is embedded whichever key signs, which lets a forged SOD name
        // a real signer.
        return new SODFile("SHA-256", "SHA256withRSA", hashes, signer, ds);
    }

    private static byte[] sign(String algorithm, PrivateKey key, byte[]... parts) throws Exception {
        // A fresh BouncyCastleProvider supplies the PLAIN-ECDSA and ISO9796-2 algorithm names.
        Signature signature = Signature.getInstance(algorithm, new BouncyCastleProvider());
        signature.initSign(key);
        // Parts are signed in order, so for ISO 9796-2 the earlier bytes fill the recoverable part
        // of the message.
        for (byte[] part : parts) {
            signature.update(part);
        }
        return signature.sign();
    }

    /** ISO/IEC 9796-2 scheme 1 with SHA-256 and its explicit trailer (0x34CC), as chips with SHA-256 AA sign. */
    private static byte[] signSha256Iso9796(PrivateKey key, byte[] challenge) throws Exception {
        RSAPrivateKey rsaKey = (RSAPrivateKey) key;
        // false selects the explicit trailer, which for SHA-256 is 0x34CC.
        ISO9796d2Signer signer = new ISO9796d2Signer(new RSAEngine(), new SHA256Digest(), false);
        signer.init(true, new RSAKeyParameters(true, rsaKey.getModulus(), rsaKey.getPrivateExponent()));
        // A 1024-bit key gives 128 bytes; less 32 for the hash, 2 for the trailer and a header
        // nibble, that leaves 93 recoverable bytes. These zeros fill that space, so the challenge
        // lands in the non-recoverable part, which the verifier supplies itself.
        signer.update(new byte[93], 0, 93);
        signer.update(challenge, 0, challenge.length);
        return signer.generateSignature();
    }

    @SuppressWarnings("deprecation")
    private static X509Certificate certificate(X500Principal subject, KeyPair keys, PrivateKey issuerKey) throws Exception {
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        // A nanoTime serial keeps the three certificates' serial numbers distinct.
        gen.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
        // Every certificate names the CSCA as issuer, so both CSCAs are self-issued and ds is
        // issued under that name.
        gen.setIssuerDN(CSCA_NAME);
        gen.setSubjectDN(subject);
        // Each certificate is valid from a day before to a day after now, so validity checks pass
        // whenever the test runs.
        gen.setNotBefore(new Date(System.currentTimeMillis() - 86400000L));
        gen.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
        gen.setPublicKey(keys.getPublic());
        gen.setSignatureAlgorithm("SHA256withRSA");
        return gen.generate(issuerKey);
    }
}
