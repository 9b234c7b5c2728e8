// Stand-in for an eMRTD ID card chip that offers PACE with its card access number (CAN): the
// passport's applet and files, plus EF.CardAccess at MF level naming PACE with generic mapping,
// ECDH on brainpoolP256r1 and AES-128 secure messaging, and the chip's side of PACE (MSE:Set AT,
// four GENERAL AUTHENTICATE steps). A wrong CAN fails the authentication token check (6300).
package nl.galtatia.stubs.chip;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.ECParameterSpec;
import java.util.Arrays;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import net.sf.scuba.tlv.TLVUtil;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.jmrtd.PACEKeySpec;
import org.jmrtd.Util;
import org.jmrtd.lds.CardAccessFile;
import org.jmrtd.lds.PACEInfo;
import org.jmrtd.lds.SecurityInfo;
import org.jmrtd.lds.icao.MRZInfo;
import org.jmrtd.protocol.PACEGMWithECDHAgreement;
import org.jmrtd.protocol.PACEProtocol;

public class SimulatedIdCard extends SimulatedPassport {
    private static final String OID = SecurityInfo.ID_PACE_ECDH_GM_AES_CBC_CMAC_128;
    private static final int PARAMETER_ID = PACEInfo.PARAM_ID_ECP_BRAINPOOL_P256_R1;

    private final SecretKey kPi;
    private final byte[] mseData;
    private final ECParameterSpec parameters = (ECParameterSpec) PACEInfo.toParameterSpec(PARAMETER_ID);
    private boolean paceStarted;
    private byte[] nonce;
    private ECParameterSpec mapped;
    private KeyPair ephemeral;
    private PublicKey pcdKey;
    private SecretKey enc, mac;

    public SimulatedIdCard(MRZInfo mrz, byte[] faceJpeg, String can) throws GeneralSecurityException {
        super(mrz, faceJpeg);
        kPi = PACEProtocol.deriveStaticPACEKey(PACEKeySpec.createCANKey(can), OID);
        try {
            // MSE:Set AT data: our protocol (DO'80') with the CAN as password (DO'83' = 2).
            byte[] oid = TLVUtil.unwrapDO(0x06, new ASN1ObjectIdentifier(OID).getEncoded());
            mseData = concat(TLVUtil.wrapDO(0x80, oid), TLVUtil.wrapDO(0x83, new byte[]{2}));
        } catch (java.io.IOException e) {
            throw new GeneralSecurityException(e);
        }
        rootFiles.put((short) 0x011C, new CardAccessFile(Collections.singletonList(new PACEInfo(OID, 2, PARAMETER_ID))).getEncoded());
    }

    @Override
    protected byte[] process(int ins, int p1, int p2, byte[] data, int ne, boolean sm) throws GeneralSecurityException {
        if (ins == 0x22 && p1 == 0xC1 && p2 == 0xA4) {
            paceStarted = data.length >= mseData.length && Arrays.equals(Arrays.copyOf(data, mseData.length), mseData);
            return sw(paceStarted ? 0x9000 : 0x6A80);
        }
        if (ins != 0x86) {
            return super.process(ins, p1, p2, data, ne, sm);
        }
        if (!paceStarted) {
            return sw(0x6985);
        }
        byte[] in = TLVUtil.unwrapDO(0x7C, data);
        // The PACE protocol has the terminal send every GENERAL AUTHENTICATE step but the last
        // with the chaining bit set in CLA. This stub never looks at that bit. It tells the steps
        // apart only by the first tag inside DO'7C', with an empty DO'7C' taken as the first step.
        int step = in.length == 0 ? 0x80 : in[0] & 0xFF;
        byte[] value = in.length == 0 ? in : TLVUtil.unwrapDO(step, in);
        byte[] out;
        switch (step) {
            case 0x80: // encrypted nonce z = E(K_pi, s)
                nonce = new byte[16];
                new SecureRandom().nextBytes(nonce);
                Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, kPi, new IvParameterSpec(new byte[16]));
                out = TLVUtil.wrapDO(0x80, cipher.doFinal(nonce));
                break;
            case 0x81: // generic mapping: G~ = s * G + H, H from an ECDH exchange
                KeyPair mapping = generate(parameters);
                PACEGMWithECDHAgreement agreement = new PACEGMWithECDHAgreement();
                agreement.init(mapping.getPrivate());
                mapped = PACEProtocol.mapNonceGMWithECDH(nonce, agreement.doPhase(PACEProtocol.decodePublicKeyFromSmartCard(value, parameters)), parameters);
                out = TLVUtil.wrapDO(0x82, PACEProtocol.encodePublicKeyForSmartCard(mapping.getPublic()));
                break;
            case 0x83: // key agreement on G~, session keys from the shared secret
                ephemeral = generate(mapped);
                pcdKey = PACEProtocol.decodePublicKeyFromSmartCard(value, mapped);
                KeyAgreement keyAgreement = KeyAgreement.getInstance("ECDH", Util.getBouncyCastleProvider());
                keyAgreement.init(ephemeral.getPrivate());
                keyAgreement.doPhase(pcdKey, true);
                byte[] secret = keyAgreement.generateSecret();
                enc = Util.deriveKey(secret, "AES", 128, Util.ENC_MODE);
                mac = Util.deriveKey(secret, "AES", 128, Util.MAC_MODE);
                out = TLVUtil.wrapDO(0x84, PACEProtocol.encodePublicKeyForSmartCard(ephemeral.getPublic()));
                break;
            case 0x85: // mutual authentication: the tokens are MACs over the other side's key
                paceStarted = false;
                if (!Arrays.equals(value, PACEProtocol.generateAuthenticationToken(OID, mac, ephemeral.getPublic()))) {
                    return sw(0x6300);
                }
                out = TLVUtil.wrapDO(0x86, PACEProtocol.generateAuthenticationToken(OID, mac, pcdKey));
                startSecureMessaging(enc, mac);
                break;
            default:
                return sw(0x6A80);
        }
        return concat(TLVUtil.wrapDO(0x7C, out), sw(0x9000));
    }

    private static KeyPair generate(ECParameterSpec spec) throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", Util.getBouncyCastleProvider());
        generator.initialize(spec);
        return generator.generateKeyPair();
    }
}
