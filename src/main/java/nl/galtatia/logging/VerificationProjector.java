/*
 * Converts reader-side verification results (Active Authentication config and result,
 * chip-authentication result, certificates, verification status and the SOD) into the logging data
 * classes, filling caller-supplied or freshly made targets in place. Each convert method returns
 * an empty Optional when its input is null, and nested results are unwrapped and stored on the
 * parent, so a missing AA result or certificate chain simply leaves that field of the target
 * unset. populateEfsod drives the SOD path: it copies the data-group hashes, skipping every group
 * named in the rejected set, and then calls fromDocSigningCertificate to record the signing
 * certificate or its error. Shared instances come from create().
 */
package nl.galtatia.logging;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import nl.galtatia.logging.data.Certificate;
import nl.galtatia.logging.data.EACCAResult;
import nl.galtatia.logging.data.lds.datagroups.EFSOD;
import nl.galtatia.mrtd.model.AAConfig;
import nl.galtatia.mrtd.model.ActiveAuthenticationResult;
import nl.galtatia.mrtd.model.CAResult;
import nl.galtatia.mrtd.model.VerificationStatus;

import org.jmrtd.lds.SODFile;

/**
 * Transform verification objects to their logging counterparts
 */
public class VerificationProjector {
    /**
     * Formats values for logging: verdict and reason names, big integers and X.500 principals are
     * all turned into strings through this helper.
     */
    private final ProjectionSupport projectionSupport;

    /**
     * Package-private so a different ProjectionSupport can be injected; other callers get the
     * shared instance from create().
     */
    VerificationProjector(ProjectionSupport projectionSupport) {
        this.projectionSupport = projectionSupport;
    }

    /**
     * Holder-class idiom: InstanceHolder is initialised on first access, and JVM class
     * initialisation runs that once, so every caller gets the same projector.
     */
    public static VerificationProjector create() {
        return VerificationProjector.InstanceHolder.instance;
    }

    /**
     * The logging AAConfig takes the digest algorithm, the public key as its encoded bytes rather
     * than the key object, and the signature algorithm.
     */
    Optional<nl.galtatia.logging.data.AAConfig> convertAAConfig(AAConfig aaConfig) {
        if (aaConfig == null) {
            return Optional.empty();
        }
        return Optional.of(nl.galtatia.logging.data.AAConfig.of(
                aaConfig.getDigestAlgorithm(),
                getPublicKeyEncoded(aaConfig).unwrap(),
                aaConfig.getSignatureAlgorithm()));
    }

    /**
     * Empty for a null config, a null key, or a key whose getEncoded() returns null, which the Key
     * API does for keys that support no encoding.
     */
    Optional<byte[]> getPublicKeyEncoded(AAConfig aaConfig) {
        if (aaConfig == null) {
            return Optional.empty();
        }
        PublicKey key = aaConfig.getPublicKey();
        if (key == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(key.getEncoded());
    }

    /**
     * Fills the given EFSOD with information from the SOD's docSigningCertificate
     */
    public Optional<EFSOD> fromDocSigningCertificate(SODFile sodFile, EFSOD efsod) {
        // Either input null yields an empty result and nothing is written.
        if (sodFile == null) return Optional.empty();
        if (efsod == null) return Optional.empty();
        try {
            // With no certificate, only the error text is set and any certificate bytes already on
            // the EFSOD stay as they were.
            if (sodFile.getDocSigningCertificate() == null) {
                efsod.setDocSigningCertificateError("DocSigningCertificate is null");
            } else {
                efsod.setDocSigningCertificate(sodFile.getDocSigningCertificate().getEncoded());
                // A successful encode clears any earlier error, so the two fields never both
                // describe the same run.
                efsod.setDocSigningCertificateError(null);
            }
        } catch (CertificateException ce) {
            efsod.setDocSigningCertificate(null);
            efsod.setDocSigningCertificateError(ce.getMessage());
        }
        return Optional.of(efsod);
    }

    /**
     * Convenience overload that projects into a new logging result object.
     */
    Optional<nl.galtatia.logging.data.ActiveAuthenticationResult> convertActiveAuthenticationResult(
            ActiveAuthenticationResult aaResult
    ) {
        return convertActiveAuthenticationResult(aaResult,
                new nl.galtatia.logging.data.ActiveAuthenticationResult());
    }

    /**
     * Writes challenge, response and the converted AA config into the given target and returns it;
     * a null aaResult leaves the target untouched.
     */
    Optional<nl.galtatia.logging.data.ActiveAuthenticationResult> convertActiveAuthenticationResult(
            ActiveAuthenticationResult aaResult,
            nl.galtatia.logging.data.ActiveAuthenticationResult target) {

        if (aaResult == null) {
            return Optional.empty();
        }

        target.setChallenge(aaResult.getChallenge());
        target.setResponse(aaResult.getResponse());
        target.setAAConfig(convertAAConfig(aaResult.getAAConfig()).unwrap());
        return Optional.of(target);
    }

    /**
     * Copies the verdict and reason of the AA, CS, DS, EACCA and HT checks as names, plus the
     * nested AA and EACCA results and the certificate chain, into target; a null status or target
     * gives an empty result and no writes.
     */
    Optional<nl.galtatia.logging.data.VerificationStatus> convertVerificationStatus(
            VerificationStatus verificationStatus,
            nl.galtatia.logging.data.VerificationStatus target) {
        if (verificationStatus == null) {
            return Optional.empty();
        }
        if (target == null) {
            return Optional.empty();
        }

        target.setAAReason(projectionSupport.toName(verificationStatus.getAAReason()));
        target.setAAVerdict(projectionSupport.toName(verificationStatus.getAA()));
        target.setAAResult(convertActiveAuthenticationResult(
                verificationStatus.getAAResult()).unwrap());

        target.setCSReason(projectionSupport.toName(verificationStatus.getCSReason()));
        target.setCSVerdict(projectionSupport.toName(verificationStatus.getCS()));

        target.setDSReason(projectionSupport.toName(verificationStatus.getDSReason()));
        target.setDSVerdict(projectionSupport.toName(verificationStatus.getDS()));

        target.setEACCAReason(projectionSupport.toName(verificationStatus.getEACCAReason()));
        target.setEACCAVerdict(projectionSupport.toName(verificationStatus.getEACCA()));
        // The EACCA result is projected into a new EACCAResult, not into any object already on the
        // target.
        target.setEACCAResult(convertCAResult(verificationStatus.getEACCAResult()).unwrap());

        target.setHTReason(projectionSupport.toName(verificationStatus.getHTReason()));
        target.setHTVerdict(projectionSupport.toName(verificationStatus.getHT()));

        target.setCertificateChain(convertCertificates(
                verificationStatus.getCertificateChain()).unwrap());

        return Optional.of(target);
    }

    /**
     * Convenience overload that projects into a new EACCAResult.
     */
    Optional<EACCAResult> convertCAResult(CAResult caResult) {
        return convertCAResult(caResult, new EACCAResult());
    }

    Optional<EACCAResult> convertCAResult(CAResult caResult, EACCAResult target) {
        if (caResult == null) {
            return Optional.empty();
        }
        if (target == null) {
            return Optional.empty();
        }
        // The key hash is always cleared; only the key id (as a string) and the OID are carried
        // over.
        target.setKeyHash(null);
        target.setKeyId(projectionSupport.bigIntegerToString(caResult.getKeyId()));
        target.setOID(caResult.getOid());
        return Optional.of(target);
    }

    /**
     * A non-X.509 certificate yields a record with just its class name and a false last flag; an
     * X.509 one adds issuer, validity end and start, serial, signature algorithm, subject and
     * version, with the flag true.
     */
    Optional<Certificate> convertCertificate(
            java.security.cert.Certificate certificate
    ) {
        if (certificate == null) {
            return Optional.empty();
        }

        if (!(certificate instanceof X509Certificate)) {
            return Optional.of(nl.galtatia.logging.data.Certificate.of(
                    certificate.getClass().getName(),
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    false
            ));
        }
        X509Certificate x509Certificate = (X509Certificate) certificate;
        return Optional.of(nl.galtatia.logging.data.Certificate.of(
                certificate.getClass().getName(),
                projectionSupport.principalToString(
                        x509Certificate.getIssuerDN()),
                x509Certificate.getNotAfter(),
                x509Certificate.getNotBefore(),
                projectionSupport.bigIntegerToString(x509Certificate.getSerialNumber()),
                x509Certificate.getSigAlgName(),
                projectionSupport.principalToString(
                        x509Certificate.getSubjectDN()),
                x509Certificate.getVersion(),
                true));
    }

    /**
     * Keeps chain order and drops null entries; for example [x509, null, x509] gives a two-element
     * array. A null or empty list, or one with only nulls, gives an empty result.
     */
    Optional<Certificate[]> convertCertificates(
            List<java.security.cert.Certificate> certificateChain
    ) {
        if (null == certificateChain || certificateChain.isEmpty()) {
            return Optional.empty();
        }
        List<nl.galtatia.logging.data.Certificate> finished =
                new ArrayList<>(certificateChain.size());
        for (java.security.cert.Certificate item : certificateChain) {
            Optional<nl.galtatia.logging.data.Certificate> cert = convertCertificate(item);
            if (cert.isPresent()) {
                finished.add(cert.get());
            }
        }
        if (finished.isEmpty()) {
            return Optional.empty();
        }

        return Optional.of(finished.toArray(new nl.galtatia.logging.data.Certificate[finished.size()]));
    }

    /**
     * The rejected set is matched by the key "DG" plus the number, e.g. dg 2 checks "DG2", while
     * the hash map is keyed by the bare number. ignored must not be null; populateEfsod
     * substitutes an empty set.
     */
    Optional<byte[]> getDataGroupHash(Set<String> ignored, Map<Integer, byte[]> hashes, int dg) {
        if (hashes == null) return Optional.empty();
        if (ignored.contains("DG" + dg)) return Optional.empty();
        byte[] value = hashes.get(dg);
        if (value == null) return Optional.empty();
        return Optional.of(value);
    }

    /**
     * Fills efsod from the parsed SOD and returns it; a null sodFile or efsod gives an empty
     * result.
     */
    Optional<EFSOD> populateEfsod(byte[] efSodData, SODFile sodFile, EFSOD efsod,
                                  Set<String> rejectedEFs) {
        // A null rejected set counts as "nothing rejected", so the raw bytes are kept and every
        // data-group hash is considered.
        if (rejectedEFs == null) rejectedEFs = new HashSet<>();

        if (sodFile == null) {
            return Optional.empty();
        }
        if (efsod == null) {
            return Optional.empty();
        }
        // The raw SOD bytes are logged only when no EF at all was rejected; a single rejected
        // group, say "DG3", drops the raw data but still logs the other hashes.
        if (efSodData != null && rejectedEFs.isEmpty()) {
            efsod.setRawData(efSodData);
        }

        Map<Integer, byte[]> dgHashes = sodFile.getDataGroupHashes();
        efsod.setDg1hash(getDataGroupHash(rejectedEFs, dgHashes, 1).unwrap());
        efsod.setDg2hash(getDataGroupHash(rejectedEFs, dgHashes, 2).unwrap());
        efsod.setDg3hash(getDataGroupHash(rejectedEFs, dgHashes, 3).unwrap());
        efsod.setDg4hash(getDataGroupHash(rejectedEFs, dgHashes, 4).unwrap());
        efsod.setDg5hash(getDataGroupHash(rejectedEFs, dgHashes, 5).unwrap());
        efsod.setDg6hash(getDataGroupHash(rejectedEFs, dgHashes, 6).unwrap());
        efsod.setDg7hash(getDataGroupHash(rejectedEFs, dgHashes, 7).unwrap());
        efsod.setDg8hash(getDataGroupHash(rejectedEFs, dgHashes, 8).unwrap());
        efsod.setDg9hash(getDataGroupHash(rejectedEFs, dgHashes, 9).unwrap());
        efsod.setDg10hash(getDataGroupHash(rejectedEFs, dgHashes, 10).unwrap());
        efsod.setDg11hash(getDataGroupHash(rejectedEFs, dgHashes, 11).unwrap());
        efsod.setDg12hash(getDataGroupHash(rejectedEFs, dgHashes, 12).unwrap());
        efsod.setDg13hash(getDataGroupHash(rejectedEFs, dgHashes, 13).unwrap());
        efsod.setDg14hash(getDataGroupHash(rejectedEFs, dgHashes, 14).unwrap());
        efsod.setDg15hash(getDataGroupHash(rejectedEFs, dgHashes, 15).unwrap());
        efsod.setDg16hash(getDataGroupHash(rejectedEFs, dgHashes, 16).unwrap());
        efsod.setDigestAlgorithm(sodFile.getDigestAlgorithm());
        efsod.setDigestEncryptionAlgorithm(sodFile.getDigestEncryptionAlgorithm());
        // Its return value is ignored because it writes the certificate or its error straight into
        // efsod.
        fromDocSigningCertificate(sodFile, efsod);
        efsod.setEncryptedDigest(sodFile.getEncryptedDigest());
        X500Principal issuerX500Principal = sodFile.getIssuerX500Principal();
        // Without an issuer principal the field keeps whatever value the EFSOD already had;
        // otherwise its encoded DER bytes are stored.
        if (issuerX500Principal != null) {
            efsod.setIssuerX500Principal(issuerX500Principal.getEncoded());

        }
        BigInteger serialNumber = sodFile.getSerialNumber();
        efsod.setLdsVersion(sodFile.getLDSVersion());
        // The serial number is stored as a decimal string, e.g. 255 becomes "255".
        efsod.setSerialNumber(serialNumber != null ? serialNumber.toString() : null);
        efsod.setSignerInfoDigestAlgorithm(sodFile.getSignerInfoDigestAlgorithm());
        efsod.setUnicodeVersion(sodFile.getUnicodeVersion());
        return Optional.of(efsod);
    }

    /**
     * Convenience overload that projects into a new EFSOD.
     */
    Optional<EFSOD> populateEfsod(byte[] efSodData, SODFile sodFile, Set<String> rejectedEFs) {
        return populateEfsod(efSodData, sodFile, new EFSOD(), rejectedEFs);
    }

    /**
     * Holds the shared instance built with ProjectionSupport.create(); see create().
     */
    private static class InstanceHolder {
        static final VerificationProjector instance =
                new VerificationProjector(ProjectionSupport.create());
    }
}
