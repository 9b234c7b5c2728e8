package nl.galtatia.mrtd;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Collection;

import net.sf.scuba.smartcards.CardServiceException;
import net.sf.scuba.smartcards.CommandAPDU;
import net.sf.scuba.smartcards.ResponseAPDU;

import nl.galtatia.mrtd.model.CAResult;

import org.jmrtd.AbstractMRTDCardService;
import org.jmrtd.Util;
import org.jmrtd.lds.ChipAuthenticationInfo;
import org.jmrtd.lds.ChipAuthenticationPublicKeyInfo;
import org.jmrtd.lds.SecurityInfo;
import org.jmrtd.protocol.EACCAAPDUSender;
import org.jmrtd.protocol.EACCAProtocol;
import org.jmrtd.protocol.SecureMessagingWrapper;

/**
 * Chip authentication (ICAO 9303-11, 6.2) with an ephemeral key pair made beforehand, possibly by
 * a server that keeps the private key. The reader sends the ephemeral public key and then the
 * challenge, a command already protected with the keys that follow from the key agreement. It
 * does not switch its own secure messaging: the chip's protected answer is kept for whoever holds
 * the private key to check.
 */
public class BlindedCAProtocol {
    /** SELECT EF.COM: harmless after the read; its MAC-protected answer is the proof. */
    static final CommandAPDU CHALLENGE_COMMAND = new CommandAPDU(0x00, 0xA4, 0x02, 0x0C, new byte[] { 0x01, 0x1E });

    private final AbstractMRTDCardService service;
    private final EACCAAPDUSender apduSender;
    private final SecureMessagingWrapper wrapper;

    public BlindedCAProtocol(AbstractMRTDCardService service, EACCAAPDUSender apduSender, SecureMessagingWrapper wrapper) {
        this.service = service;
        this.apduSender = apduSender;
        this.wrapper = wrapper;
    }

    /**
     * Sends the ephemeral public key under the current secure messaging (MSE:Set KAT for 3DES,
     * MSE:Set AT and General Authenticate for AES), then the challenge as is.
     *
     * @return the chip's protected response to the challenge
     */
    public ResponseAPDU doBlindedCA(BlindedCAParameters parameters) throws CardServiceException {
        // The public key must go first, because the chip derives from this agreement the session
        // keys the challenge was wrapped with.
        EACCAProtocol.sendPublicKey(apduSender, wrapper, parameters.getOid(), parameters.getKeyId(), parameters.getEphemeralPublicKey());
        // This is sent through the service, not the wrapper. The already protected bytes are not
        // wrapped again, and the local session is left unchanged.
        return service.transmit(new CommandAPDU(parameters.getChallenge()));
    }

    /**
     * Makes the parameters locally: an ephemeral key pair on the domain of the preferred chip
     * authentication key, and {@link #CHALLENGE_COMMAND} protected with the resulting keys.
     */
    public static CAParameters generateParameters(Collection<SecurityInfo> securityInfos, ReaderConfig.SymmetricCipherPreferredOrder cipherOrder, ReaderConfig.AgreementTypePreferredOrder agreementOrder) throws GeneralSecurityException {
        // A null caInfo ends in the same exception as a missing key below.
        ChipAuthenticationInfo caInfo = SecurityInfoUtil.getPreferredChipAuthenticationInfo(securityInfos, cipherOrder, agreementOrder);
        ChipAuthenticationPublicKeyInfo keyInfo = caInfo == null ? null : SecurityInfoUtil.getChipAuthenticationPublicKeyInfo(caInfo.getKeyId(), securityInfos);
        if (keyInfo == null) {
            throw new GeneralSecurityException("No chip authentication key in DG14");
        }
        String oid = caInfo.getObjectIdentifier();
        PublicKey chipKey = keyInfo.getSubjectPublicKey();
        // BouncyCastle keys, as JMRTD's encoding of the public key expects them.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("ECDH".equals(ChipAuthenticationInfo.toKeyAgreementAlgorithm(oid)) ? "EC" : "DH", Util.getBouncyCastleProvider());
        // The ephemeral pair must use the chip key's domain parameters, or no shared secret can be
        // computed.
        generator.initialize(Util.getAlgorithmParams(chipKey));
        KeyPair keyPair = generator.generateKeyPair();
        // The challenge is wrapped as the first command of the fresh session, matching the counter
        // the chip starts with after chip authentication.
        byte[] challenge = sessionWrapper(oid, chipKey, keyPair.getPrivate()).wrap(CHALLENGE_COMMAND).getBytes();
        // The private key is returned apart from the parameters, so it can stay with whoever
        // checks the response.
        return new CAParameters(new BlindedCAParameters(caInfo.getKeyId(), oid, keyPair.getPublic(), challenge), keyPair.getPrivate());
    }

    /**
     * Whether the response to a locally made challenge carries a valid MAC under the agreed
     * keys, which only a chip holding the chip authentication private key can produce.
     */
    static boolean isValidResponse(CAResult caResult, PublicKey chipKey) throws GeneralSecurityException {
        SecureMessagingWrapper session = sessionWrapper(caResult.getOid(), chipKey, caResult.getPcdPrivateKey());
        // This replays the challenge wrap so the counter reaches the value the response was sent
        // under. Without it, unwrap would check the MAC against the wrong counter.
        session.wrap(CHALLENGE_COMMAND);
        try {
            session.unwrap(caResult.getEncryptedResponse());
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    /** The secure messaging that chip authentication with these keys starts (counter 0). */
    private static SecureMessagingWrapper sessionWrapper(String oid, PublicKey chipKey, PrivateKey ephemeralKey) throws GeneralSecurityException {
        byte[] sharedSecret = EACCAProtocol.computeSharedSecret(ChipAuthenticationInfo.toKeyAgreementAlgorithm(oid), chipKey, ephemeralKey);
        // generateParameters and isValidResponse both go through here, so the challenge and its
        // check use identical session settings.
        return EACCAProtocol.restartSecureMessaging(oid, sharedSecret, 256, true);
    }

    /**
     * Pairs the parameters sent out with the private key that isValidResponse needs later.
     */
    public static class CAParameters {
        private final BlindedCAParameters blindedCAParameters;
        private final PrivateKey ephemeralPrivateKey;

        CAParameters(BlindedCAParameters blindedCAParameters, PrivateKey ephemeralPrivateKey) {
            this.blindedCAParameters = blindedCAParameters;
            this.ephemeralPrivateKey = ephemeralPrivateKey;
        }

        public BlindedCAParameters getBlindedCAParameters() {
            return blindedCAParameters;
        }

        public PrivateKey getEphemeralPrivateKey() {
            return ephemeralPrivateKey;
        }
    }
}
