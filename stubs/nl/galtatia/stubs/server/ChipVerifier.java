/*
 * Part of the back-end stand-in (see BackendServer): the server-side checks of an uploaded chip
 * read (HT, DS, CS, AA, EAC-CA), the blinded EAC-CA parameters, and the document content built
 * from DG1, DG2 and DG7, all done with JMRTD and BouncyCastle.
 */
package nl.galtatia.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.sf.scuba.smartcards.CommandAPDU;
import net.sf.scuba.smartcards.ResponseAPDU;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA224Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.signers.ISO9796d2Signer;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.jmrtd.Util;
import org.jmrtd.lds.AbstractImageInfo;
import org.jmrtd.lds.ActiveAuthenticationInfo;
import org.jmrtd.lds.ChipAuthenticationInfo;
import org.jmrtd.lds.ChipAuthenticationPublicKeyInfo;
import org.jmrtd.lds.DisplayedImageInfo;
import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.SecurityInfo;
import org.jmrtd.lds.icao.DG14File;
import org.jmrtd.lds.icao.DG15File;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.DG7File;
import org.jmrtd.lds.icao.MRZInfo;
import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.jmrtd.lds.iso19794.FaceInfo;
import org.jmrtd.protocol.EACCAProtocol;
import org.jmrtd.protocol.SecureMessagingWrapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

final class ChipVerifier {
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();
    private static final String[] OK = {"PRESENT_SUCCEEDED", "SUCCEEDED"};
    private static final String[] ABSENT = {"NOT_PRESENT", "NOT_SUPPORTED"};
    private static final String[] UNCHECKED = {"PRESENT_NOT_CHECKED", "PRESENCE_DETECTED"};
    private static final String[] COLOR_SPACES = {"UNSPECIFIED", "RGB24", "YUV422", "GRAY8", "OTHER"};
    private static final String[] SOURCE_TYPES = {"UNSPECIFIED", "STATIC_PHOTO_UNKNOWN_SOURCE", "STATIC_PHOTO_DIGITAL_CAM",
            "STATIC_PHOTO_SCANNER", "VIDEO_FRAME_UNKNOWN_SOURCE", "VIDEO_FRAME_ANALOG_CAM", "VIDEO_FRAME_DIGITAL_CAM", "UNKNOWN"};

    /** File n (DG number, 0x1D EF.SOD) in ICAO (0x01nn) or eDL (0x00nn) numbering. */
    private static byte[] file(Map<Integer, byte[]> files, int n) {
        final byte[] icao = files.get(0x0100 | n);
        return icao != null ? icao : files.get(n);
    }

    private static String[] failed(String reason) {
        return new String[]{"PRESENT_FAILED", reason};
    }

    /** The server's verdicts, keyed as the client reads them (HT, HTReason, ... EACCA, EACCAReason). */
    static JsonObject verify(Map<Integer, byte[]> files, JsonObject clientStatus, byte[] aaChallenge,
                             SecureMessagingWrapper caWrapper, List<X509Certificate> cscas) {
        final JsonObject result = new JsonObject();
        final byte[] sodBytes = file(files, 0x1D);
        String[] ht = ABSENT;
        String[] ds = ABSENT;
        String[] cs = ABSENT;
        if (sodBytes != null) {
            try {
                final SODFile sod = new SODFile(new ByteArrayInputStream(sodBytes));
                final X509Certificate dsCertificate = sod.getDocSigningCertificate();
                ht = hashes(sod, files);
                ds = dsCertificate == null ? UNCHECKED : signature(sod, dsCertificate);
                cs = dsCertificate == null || cscas.isEmpty() ? UNCHECKED : country(dsCertificate, cscas);
            } catch (Exception e) {
                ht = ds = cs = failed("UNEXPECTED_EXCEPTION_FAILURE");
            }
        }
        put(result, "HT", ht);
        put(result, "DS", ds);
        put(result, "CS", cs);
        put(result, "AA", activeAuthentication(files, clientStatus, aaChallenge));
        put(result, "EACCA", chipAuthentication(files, clientStatus, caWrapper));
        return result;
    }

    private static void put(JsonObject json, String check, String[] verdict) {
        json.addProperty(check, verdict[0]);
        json.addProperty(check + "Reason", verdict[1]);
    }

    /** HT: every uploaded data group hashes to its value in EF.SOD. */
    private static String[] hashes(SODFile sod, Map<Integer, byte[]> files) throws Exception {
        final MessageDigest digest = MessageDigest.getInstance(sod.getDigestAlgorithm(), BC);
        final Map<Integer, byte[]> expected = sod.getDataGroupHashes();
        boolean any = false;
        for (int n = 1; n <= 16; n++) {
            final byte[] dg = file(files, n);
            if (dg != null) {
                any = true;
                if (!Arrays.equals(digest.digest(dg), expected.get(n))) {
                    return failed("HASH_MISMATCH_FAILURE");
                }
            }
        }
        return any ? OK : UNCHECKED;
    }

    /** DS: the CMS signature of EF.SOD, with the document signer certificate it holds. */
    private static String[] signature(SODFile sod, X509Certificate dsCertificate) throws Exception {
        final byte[] signed;
        try {
            // the signed attributes, once their message digest matches the security object
            signed = sod.getEContent();
        } catch (SignatureException e) {
            return failed("SIGNATURE_FAILURE");
        }
        String algorithm = sod.getDigestEncryptionAlgorithm();
        if (algorithm.contains("PSS")) {
            algorithm = "RSASSA-PSS";
        } else if (!algorithm.contains("with")) {
            algorithm = sod.getSignerInfoDigestAlgorithm().replace("-", "") + "with" + algorithm;
        }
        final Signature verifier = Signature.getInstance(algorithm, BC);
        if (sod.getDigestEncryptionAlgorithmParams() != null) {
            verifier.setParameter(sod.getDigestEncryptionAlgorithmParams());
        }
        verifier.initVerify(dsCertificate);
        verifier.update(signed);
        return verifier.verify(sod.getEncryptedDigest()) ? OK : failed("SIGNATURE_FAILURE");
    }

    /** CS: the document signer certificate is issued and signed by one of the CSCA certificates. */
    private static String[] country(X509Certificate dsCertificate, List<X509Certificate> cscas) {
        for (X509Certificate csca : cscas) {
            if (csca.getSubjectX500Principal().equals(dsCertificate.getIssuerX500Principal())) {
                try {
                    dsCertificate.verify(csca.getPublicKey(), BC);
                    return OK;
                } catch (Exception e) {
                    // another CSCA of the same name may still fit
                }
            }
        }
        return failed("UNTRUSTED_CERTIFICATE_FAILURE");
    }

    /** AA: the uploaded response is the chip's signature, with the DG15 key, over the challenge this server issued. */
    private static String[] activeAuthentication(Map<Integer, byte[]> files, JsonObject clientStatus, byte[] challenge) {
        final byte[] dg15 = file(files, 15);
        final JsonObject aaResult = clientStatus.has("AAResult") ? clientStatus.getAsJsonObject("AAResult") : null;
        if (dg15 == null) {
            return ABSENT;
        } else if (aaResult == null || !aaResult.has("response")) {
            return UNCHECKED;
        }
        try {
            final PublicKey key = new DG15File(new ByteArrayInputStream(dg15)).getPublicKey();
            final byte[] response = BackendServer.decode(aaResult.get("response").getAsString());
            final boolean valid = key instanceof RSAPublicKey ? rsaSignature((RSAPublicKey) key, challenge, response)
                    : ecSignature(key, file(files, 14), challenge, response);
            return valid ? OK : failed("SIGNATURE_FAILURE");
        } catch (Exception e) {
            return failed("UNEXPECTED_EXCEPTION_FAILURE");
        }
    }

    /** ISO/IEC 9796-2 with partial message recovery; the trailer names the digest (0xBC: SHA-1). */
    private static boolean rsaSignature(RSAPublicKey key, byte[] challenge, byte[] response) throws Exception {
        final byte[] block = new BigInteger(1, response).modPow(key.getPublicExponent(), key.getModulus()).toByteArray();
        final boolean implicit = (block[block.length - 1] & 0xFF) == 0xBC;
        final Digest digest;
        switch (implicit ? 0x33 : block[block.length - 2] & 0xFF) {
            case 0x38: digest = new SHA224Digest(); break;
            case 0x34: digest = new SHA256Digest(); break;
            case 0x36: digest = new SHA384Digest(); break;
            case 0x35: digest = new SHA512Digest(); break;
            default: digest = new SHA1Digest();
        }
        final ISO9796d2Signer signer = new ISO9796d2Signer(new RSAEngine(), digest, implicit);
        signer.init(false, new RSAKeyParameters(false, key.getModulus(), key.getPublicExponent()));
        signer.updateWithRecoveredMessage(response);
        signer.update(challenge, 0, challenge.length);
        return signer.verifySignature(response);
    }

    /** Plain ECDSA with the algorithm DG14 names, or (without one) any of the SHA digests. */
    private static boolean ecSignature(PublicKey key, byte[] dg14, byte[] challenge, byte[] response) throws Exception {
        final List<String> algorithms = new ArrayList<>();
        if (dg14 != null) {
            for (ActiveAuthenticationInfo info : new DG14File(new ByteArrayInputStream(dg14)).getActiveAuthenticationInfos()) {
                algorithms.add(ActiveAuthenticationInfo.lookupMnemonicByOID(info.getSignatureAlgorithmOID()).replaceAll("(?i)with.*", ""));
            }
        }
        if (algorithms.isEmpty()) {
            algorithms.addAll(Arrays.asList("SHA1", "SHA224", "SHA256", "SHA384", "SHA512"));
        }
        for (String algorithm : algorithms) {
            final Signature verifier = Signature.getInstance(algorithm + "withPLAIN-ECDSA", BC);
            verifier.initVerify(key);
            verifier.update(challenge);
            if (verifier.verify(response)) {
                return true;
            }
        }
        return false;
    }

    /** EACCA: the chip's answer to the protected challenge verifies under the keys agreed in getBlindedCAParameters. */
    private static String[] chipAuthentication(Map<Integer, byte[]> files, JsonObject clientStatus, SecureMessagingWrapper wrapper) {
        final byte[] dg14 = file(files, 14);
        final JsonObject caResult = clientStatus.has("CAResult") ? clientStatus.getAsJsonObject("CAResult") : null;
        try {
            if (dg14 == null || new DG14File(new ByteArrayInputStream(dg14)).getChipAuthenticationPublicKeyInfos().isEmpty()) {
                return ABSENT;
            } else if (wrapper == null || caResult == null || !caResult.has("encryptedResponseBytes")) {
                return UNCHECKED;
            }
            final ResponseAPDU response = wrapper.unwrap(new ResponseAPDU(
                    BackendServer.decode(caResult.get("encryptedResponseBytes").getAsString())));
            return response.getSW() == 0x9000 ? OK : failed("SIGNATURE_FAILURE");
        } catch (Exception e) {
            return failed("SIGNATURE_FAILURE");
        }
    }

    /**
     * Makes an ephemeral key on the domain parameters of DG14's chip key, agrees the secure-messaging
     * keys chip authentication will lead to, and protects a GET CHALLENGE with them. Fills json with
     * keyId, oid, ephemeralPublicKey and challenge; returns the wrapper that checks the chip's answer.
     */
    static SecureMessagingWrapper caParameters(byte[] dg14Bytes, JsonObject json) throws Exception {
        final DG14File dg14 = new DG14File(new ByteArrayInputStream(dg14Bytes));
        final ChipAuthenticationPublicKeyInfo keyInfo = dg14.getChipAuthenticationPublicKeyInfos().get(0);
        final BigInteger keyId = keyInfo.getKeyId();
        final PublicKey chipKey = keyInfo.getSubjectPublicKey();
        String oid = "ECDH".equals(Util.inferKeyAgreementAlgorithm(chipKey))
                ? SecurityInfo.ID_CA_ECDH_3DES_CBC_CBC : SecurityInfo.ID_CA_DH_3DES_CBC_CBC;
        for (ChipAuthenticationInfo info : dg14.getChipAuthenticationInfos()) {
            if (keyId == null || info.getKeyId() == null || keyId.equals(info.getKeyId())) {
                oid = info.getObjectIdentifier();
                break;
            }
        }
        final String agreement = ChipAuthenticationInfo.toKeyAgreementAlgorithm(oid);
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("ECDH".equals(agreement) ? "EC" : "DH", BC);
        generator.initialize(Util.getAlgorithmParams(chipKey));
        final KeyPair ephemeral = generator.generateKeyPair();
        final SecureMessagingWrapper wrapper = EACCAProtocol.restartSecureMessaging(oid,
                EACCAProtocol.computeSharedSecret(agreement, chipKey, ephemeral.getPrivate()), 256, true);
        final Base64.Encoder base64 = Base64.getEncoder();
        if (keyId != null) {
            json.addProperty("keyId", base64.encodeToString(keyId.toByteArray()));
        }
        json.addProperty("oid", oid);
        json.addProperty("ephemeralPublicKey", base64.encodeToString(ephemeral.getPublic().getEncoded()));
        json.addProperty("challenge", base64.encodeToString(wrapper.wrap(new CommandAPDU(0x00, 0x84, 0x00, 0x00, 8)).getBytes()));
        return wrapper;
    }

    static MRZInfo mrzInfo(Map<Integer, byte[]> files) throws IOException {
        final byte[] dg1 = files.get(0x0101);
        return dg1 == null ? null : new DG1File(new ByteArrayInputStream(dg1)).getMRZInfo();
    }

    /** Issuing country and the dates as on the chip (YYMMDD). */
    static JsonObject identity(MRZInfo mrz) {
        final JsonObject json = new JsonObject();
        json.addProperty("issuingCountry", mrz.getIssuingState());
        json.addProperty("dateOfBirth", mrz.getDateOfBirth());
        json.addProperty("dateOfExpiry", mrz.getDateOfExpiry());
        return json;
    }

    /**
     * The ICAO document content: the DG1 identity, and the DG2 faces and DG7 signatures as image
     * descriptions whose url (relative to the base URL) serves the image bytes as stored on the chip.
     */
    static JsonObject documentContent(Map<Integer, byte[]> files, String imagePath, Map<String, BackendServer.Response> images) throws IOException {
        final MRZInfo mrz = mrzInfo(files);
        if (mrz == null) {
            return null;
        }
        final JsonObject json = identity(mrz);
        json.addProperty("documentCode", mrz.getDocumentCode());
        final String expiry = mrz.getDateOfExpiry();
        if (expiry.matches("\\d{6}")) {
            json.addProperty("interpretedDateOfExpiry", expiry.substring(4, 6) + "." + expiry.substring(2, 4) + ".20" + expiry.substring(0, 2));
        }
        final JsonArray faces = new JsonArray();
        final byte[] dg2 = files.get(0x0102);
        if (dg2 != null) {
            for (FaceInfo face : new DG2File(new ByteArrayInputStream(dg2)).getFaceInfos()) {
                for (FaceImageInfo image : face.getFaceImageInfos()) {
                    final JsonObject item = image(image, imagePath + "faceImages(" + faces.size() + ")/image", images);
                    item.addProperty("colorSpace", COLOR_SPACES[Math.min(image.getColorSpace(), COLOR_SPACES.length - 1)]);
                    item.addProperty("sourceType", SOURCE_TYPES[Math.min(image.getSourceType(), SOURCE_TYPES.length - 1)]);
                    faces.add(item);
                }
            }
        }
        json.add("faceImages", faces);
        final JsonArray signatures = new JsonArray();
        final byte[] dg7 = files.get(0x0107);
        if (dg7 != null) {
            for (DisplayedImageInfo image : new DG7File(new ByteArrayInputStream(dg7)).getImages()) {
                signatures.add(image(image, imagePath + "signatureImages(" + signatures.size() + ")/image", images));
            }
        }
        json.add("signatureImages", signatures);
        return json;
    }

    private static JsonObject image(AbstractImageInfo image, String path, Map<String, BackendServer.Response> images) throws IOException {
        images.put(path, new BackendServer.Response(200, image.getMimeType(), image.getImageInputStream().readAllBytes()));
        final JsonObject json = new JsonObject();
        json.addProperty("width", image.getWidth());
        json.addProperty("height", image.getHeight());
        json.addProperty("mimeType", image.getMimeType());
        json.addProperty("url", path);
        return json;
    }
}
