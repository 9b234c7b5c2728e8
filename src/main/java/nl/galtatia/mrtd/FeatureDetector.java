package nl.galtatia.mrtd;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.galtatia.mrtd.model.AAConfig;
import nl.galtatia.mrtd.model.AccessControlStatus;
import nl.galtatia.mrtd.model.DocumentType;
import nl.galtatia.mrtd.model.VerificationStatus;

import org.jmrtd.Util;
import org.jmrtd.lds.ActiveAuthenticationInfo;
import org.jmrtd.lds.ChipAuthenticationPublicKeyInfo;
import org.jmrtd.lds.SecurityInfo;
import org.jmrtd.lds.TerminalAuthenticationInfo;
import org.jmrtd.lds.icao.DG15File;

/**
 * Detects from EF.SOd and DG14 which protocols a chip offers.
 */
public class FeatureDetector {
    private static final Logger LOGGER = Logger.getLogger("nl.galtatia");

    /** EAC-TA is present when protected data groups are listed and DG14 has a TA info. */
    public void detectAccessControlFeatures(DocumentType docType, List<Integer> sodDGs, List<SecurityInfo> securityInfos, AccessControlStatusBuilder access) {
        // Both conditions are needed: protected data groups without a TA info, or a TA info with
        // nothing protected, count as not present.
        if (!CardServiceUtil.getProtectedDataGroupNumbers(docType, sodDGs).isEmpty() && contains(securityInfos, TerminalAuthenticationInfo.class)) {
            access.withEACTA(AccessControlStatus.Verdict.PRESENT_NOT_PERFORMED, AccessControlStatus.ReasonCode.PRESENCE_DETECTED, null);
        } else {
            access.withEACTA(AccessControlStatus.Verdict.NOT_PRESENT, AccessControlStatus.ReasonCode.NOT_SUPPORTED, null);
        }
    }

    /**
     * AA is present when DG15 is listed in EF.SOd; EAC-CA when DG14 is listed and holds a chip
     * authentication public key.
     */
    public void detectVerificationFeatures(DocumentType docType, List<Integer> sodDGs, Set<Integer> readableDGs, List<SecurityInfo> securityInfos, VerificationStatusBuilder verif) {
        // AA presence rests on EF.SOd's list alone, not on DG14's security infos.
        if (sodDGs.contains(15)) {
            verif.withAA(VerificationStatus.Verdict.PRESENT_NOT_CHECKED, VerificationStatus.ReasonCode.PRESENCE_DETECTED, null);
        } else {
            verif.withAA(VerificationStatus.Verdict.NOT_PRESENT, VerificationStatus.ReasonCode.NOT_SUPPORTED, null);
        }
        // EAC-CA needs both DG14 listed in EF.SOd and a chip authentication public key among the
        // infos.
        if (sodDGs.contains(14) && contains(securityInfos, ChipAuthenticationPublicKeyInfo.class)) {
            verif.withEACCA(VerificationStatus.Verdict.PRESENT_NOT_CHECKED, VerificationStatus.ReasonCode.PRESENCE_DETECTED, null);
        } else {
            verif.withEACCA(VerificationStatus.Verdict.NOT_PRESENT, VerificationStatus.ReasonCode.NOT_SUPPORTED, null);
        }
    }

    /**
     * The AA key from DG15 with its algorithms: ISO 9796-2 with SHA-1 for RSA (the chip's trailer
     * may name another digest), for ECDSA the algorithm of DG14's ActiveAuthenticationInfo. Null
     * when DG15 is missing or unusable.
     */
    public AAConfig determineAAConfig(DocumentType docType, Map<Integer, byte[]> dgs, Collection<SecurityInfo> securityInfos) {
        byte[] dg15 = dgs.get(15);
        if (dg15 == null) {
            return null;
        }
        try {
            PublicKey publicKey = new DG15File(new ByteArrayInputStream(dg15)).getPublicKey();
            // Any non-EC key gets the fixed SHA-1 ISO 9796-2 setting; the verifier reads the
            // actual digest from the signature trailer.
            if (!(publicKey instanceof ECPublicKey)) {
                return new AAConfig(publicKey, "SHA-1", "SHA1WithRSA/ISO9796-2");
            }
            // For ECDSA the first ActiveAuthenticationInfo decides; later ones are ignored.
            for (SecurityInfo info : securityInfos) {
                if (info instanceof ActiveAuthenticationInfo) {
                    String signatureAlgorithm = ActiveAuthenticationInfo.lookupMnemonicByOID(((ActiveAuthenticationInfo) info).getSignatureAlgorithmOID());
                    return new AAConfig(publicKey, Util.inferDigestAlgorithmFromSignatureAlgorithm(signatureAlgorithm), signatureAlgorithm);
                }
            }
            // Falls through to null: an EC key without the info has no signature algorithm.
            LOGGER.warning("ECDSA AA key without ActiveAuthenticationInfo in DG14");
        } catch (Exception e) {
            // Any failure to parse DG15 ends in null rather than an exception.
            LOGGER.log(Level.WARNING, "Could not determine AA configuration", e);
        }
        return null;
    }

    /**
     * Whether the chip's AA response, under secure messaging, exceeds a short APDU: an RSA
     * signature is as long as the modulus, plus some 32 bytes of padding and SM objects.
     */
    public boolean aaRequiresExtendedLength(AAConfig aaConfig) {
        PublicKey key = aaConfig.getPublicKey();
        // Example: a 2048-bit modulus gives 256 + 32 = 288 > 256, so extended length; 1024 bits
        // gives 160. EC keys never require it.
        return key instanceof RSAPublicKey && (((RSAPublicKey) key).getModulus().bitLength() + 7) / 8 + 32 > 256;
    }

    private static boolean contains(Collection<SecurityInfo> securityInfos, Class<? extends SecurityInfo> type) {
        for (SecurityInfo info : securityInfos) {
            if (type.isInstance(info)) {
                return true;
            }
        }
        return false;
    }
}
