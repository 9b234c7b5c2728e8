// Stand-in for an ICAO eMRTD chip (a BAC passport): answers the APDUs a reader sends over IsoDep.
// LDS applet with EF.COM, DG1, DG2, DG15 and EF.SOd built with JMRTD from the given MRZ and face,
// BAC with 3DES secure messaging, READ BINARY (B0, SFI, B1) and Active Authentication.
// Subclasses (SimulatedIdCard, SimulatedDrivingLicence) add another applet, MF-level files and AES
// secure messaging after PACE.
package nl.galtatia.stubs.chip;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.security.auth.x500.X500Principal;

import net.sf.scuba.data.Gender;
import net.sf.scuba.smartcards.CommandAPDU;
import net.sf.scuba.tlv.TLVUtil;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.jmrtd.BACKey;
import org.jmrtd.Util;
import org.jmrtd.lds.LDSFile;
import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.icao.COMFile;
import org.jmrtd.lds.icao.DG15File;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.MRZInfo;
import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.jmrtd.lds.iso19794.FaceInfo;
import org.jmrtd.protocol.BACProtocol;

public class SimulatedPassport {
    private static final Provider BC = new BouncyCastleProvider();
    private static final byte[] ICAO_AID = {(byte) 0xA0, 0x00, 0x00, 0x02, 0x47, 0x10, 0x01};
    private static final SecureRandom RANDOM = new SecureRandom();
    private static KeyPair dsKeys;
    private static X509Certificate cscaCert, dsCert;

    /** The applet's files, read under secure messaging only. */
    protected final Map<Short, byte[]> files = new TreeMap<>();
    /** Files at MF level (EF.CardAccess), read without secure messaging. */
    protected final Map<Short, byte[]> rootFiles = new TreeMap<>();
    private final byte[] aid;
    private final SecretKey kEnc, kMac;
    private PrivateKey aaKey;
    private boolean appletSelected;
    private byte[] selected;
    private byte[] rndIC;
    private SecretKey ksEnc, ksMac;
    private long ssc;

    public SimulatedPassport(MRZInfo mrz, byte[] faceJpeg) throws GeneralSecurityException {
        this(mrz, faceJpeg, null);
    }

    /**
     * @param dg1AfterSigning when not null, DG1 is replaced by this MRZ after EF.SOd was signed
     *                        over the DG1 of {@code mrz}, so the hash check fails
     */
    public SimulatedPassport(MRZInfo mrz, byte[] faceJpeg, MRZInfo dg1AfterSigning) throws GeneralSecurityException {
        this(ICAO_AID, BACProtocol.computeKeySeedForBAC(new BACKey(mrz.getDocumentNumber(), mrz.getDateOfBirth(), mrz.getDateOfExpiry())));
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024);
        KeyPair aa = gen.generateKeyPair();
        aaKey = aa.getPrivate();
        try {
            byte[] dg1 = new DG1File(mrz).getEncoded();
            byte[] dg2 = faceFile(faceJpeg);
            byte[] dg15 = new DG15File(aa.getPublic()).getEncoded();
            files.put((short) 0x011E, new COMFile("1.7", "4.0.0", new int[]{LDSFile.EF_DG1_TAG, LDSFile.EF_DG2_TAG, LDSFile.EF_DG15_TAG}).getEncoded());
            files.put((short) 0x0101, dg1AfterSigning == null ? dg1 : new DG1File(dg1AfterSigning).getEncoded());
            files.put((short) 0x0102, dg2);
            files.put((short) 0x010F, dg15);
            files.put((short) 0x011D, sod(Map.of(1, dg1, 2, dg2, 15, dg15)));
        } catch (java.io.IOException e) {
            throw new GeneralSecurityException(e);
        }
    }

    /** A chip with the given applet whose BAC keys come from the key seed; the subclass adds the files. */
    protected SimulatedPassport(byte[] aid, byte[] keySeed) throws GeneralSecurityException {
        initPki();
        this.aid = aid;
        kEnc = Util.deriveKey(keySeed, Util.ENC_MODE);
        kMac = Util.deriveKey(keySeed, Util.MAC_MODE);
    }

    /** An ICAO-style portrait file (tag 0x75: passport DG2, eDL DG6) holding the JPEG. */
    protected static byte[] faceFile(byte[] jpeg) throws java.io.IOException {
        int[] size = jpegSize(jpeg);
        FaceImageInfo image = new FaceImageInfo(Gender.UNKNOWN, FaceImageInfo.EyeColor.UNSPECIFIED, 0,
                FaceImageInfo.HAIR_COLOR_UNSPECIFIED, 0, new int[3], new int[3],
                FaceImageInfo.FACE_IMAGE_TYPE_FULL_FRONTAL, FaceImageInfo.IMAGE_COLOR_SPACE_RGB24,
                FaceImageInfo.SOURCE_TYPE_STATIC_PHOTO_DIGITAL_CAM, 0, 0, new FaceImageInfo.FeaturePoint[0],
                size[0], size[1], new ByteArrayInputStream(jpeg), jpeg.length, FaceImageInfo.IMAGE_DATA_TYPE_JPEG);
        return new DG2File(Collections.singletonList(new FaceInfo(Collections.singletonList(image)))).getEncoded();
    }

    /** EF.SOd over the given data groups (number to content), signed by the test document signer. */
    protected static byte[] sod(Map<Integer, byte[]> dataGroups) throws GeneralSecurityException {
        Map<Integer, byte[]> hashes = new TreeMap<>();
        for (Map.Entry<Integer, byte[]> dg : dataGroups.entrySet()) {
            hashes.put(dg.getKey(), MessageDigest.getInstance("SHA-256").digest(dg.getValue()));
        }
        return new SODFile("SHA-256", "SHA256withRSA", hashes, dsKeys.getPrivate(), dsCert).getEncoded();
    }

    /** Starts secure messaging with new session keys (3DES or AES) and a zero send sequence counter. */
    protected void startSecureMessaging(SecretKey enc, SecretKey mac) {
        ksEnc = enc;
        ksMac = mac;
        ssc = 0;
    }

    /** The test CSCA certificate that issued the document signer; tests trust this one. */
    public static synchronized X509Certificate getCscaCertificate() throws GeneralSecurityException {
        initPki();
        return cscaCert;
    }

    public synchronized byte[] transceive(byte[] apdu) {
        try {
            CommandAPDU c = new CommandAPDU(apdu);
            if ((c.getCLA() & 0x0C) != 0x0C) {
                // A plain command ends any secure messaging session, as on a real chip.
                ksEnc = ksMac = null;
                return process(c.getINS(), c.getP1(), c.getP2(), c.getData(), c.getNe(), false);
            }
            return ksMac == null ? sw(0x6988) : secure(c);
        } catch (Exception e) {
            return sw(0x6F00);
        }
    }

    protected byte[] process(int ins, int p1, int p2, byte[] data, int ne, boolean sm) throws GeneralSecurityException {
        switch (ins) {
            case 0xA4:
                return select(p1, p2, data, sm);
            case 0x84:
                // This stub always answers GET CHALLENGE with 8 random bytes and ignores Le, while
                // ISO 7816-4 sizes the challenge by Le. The two agree only for the 8 bytes that
                // BAC asks for.
                rndIC = new byte[8];
                RANDOM.nextBytes(rndIC);
                return concat(rndIC, sw(0x9000));
            case 0x82:
                return mutualAuthenticate(data);
            case 0xB0:
            case 0xB1:
                if (!sm && appletSelected) {
                    return sw(0x6982);
                }
                if (ins == 0xB1) {
                    // Odd INS: P1-P2 name the file (0 = current), offset in DO'54', answer in DO'53'.
                    if ((p1 | p2) != 0 && (selected = currentFiles().get((short) (p1 << 8 | p2))) == null) {
                        return sw(0x6A82);
                    }
                    int offset = new BigInteger(1, TLVUtil.unwrapDO(0x54, data)).intValue();
                    byte[] resp = read(selected, offset, ne - (ne < 130 ? 2 : ne < 259 ? 3 : 4));
                    return resp.length == 2 ? resp : concat(TLVUtil.wrapDO(0x53, Arrays.copyOf(resp, resp.length - 2)), sw(0x9000));
                }
                if ((p1 & 0x80) != 0) {
                    // Short EF identifier in P1: ICAO SFIs are the low 5 bits of the FID.
                    byte[] file = null;
                    for (Map.Entry<Short, byte[]> f : currentFiles().entrySet()) {
                        if ((f.getKey() & 0x1F) == (p1 & 0x1F)) {
                            file = f.getValue();
                        }
                    }
                    if (file == null) {
                        return sw(0x6A82);
                    }
                    selected = file;
                    return read(selected, p2, ne);
                }
                return read(selected, (p1 & 0x7F) << 8 | p2, ne);
            case 0x88:
                if (!sm) {
                    return sw(0x6982);
                }
                // ISO 9796-2 scheme 1 with SHA-1: random M1 filling the recoverable part, M2 = challenge.
                Signature s = Signature.getInstance("SHA1withRSA/ISO9796-2", BC);
                s.initSign(aaKey);
                byte[] m1 = new byte[(((java.security.interfaces.RSAKey) aaKey).getModulus().bitLength() + 7) / 8 - 22];
                RANDOM.nextBytes(m1);
                s.update(m1);
                s.update(data);
                return concat(s.sign(), sw(0x9000));
            default:
                return sw(0x6D00);
        }
    }

    private byte[] select(int p1, int p2, byte[] data, boolean sm) {
        if (p1 == 0x04) {
            appletSelected = Arrays.equals(data, aid);
            selected = null;
            return sw(appletSelected ? 0x9000 : 0x6A82);
        }
        if (p1 == 0x00 && (data.length == 0 || data.length == 2 && data[0] == 0x3F && data[1] == 0x00)) {
            appletSelected = false;
            selected = null;
            return sw(0x9000);
        }
        if ((p1 != 0x00 && p1 != 0x02) || data.length != 2) {
            return sw(0x6A86);
        }
        byte[] file = currentFiles().get((short) ((data[0] & 0xFF) << 8 | (data[1] & 0xFF)));
        if (file == null) {
            return sw(0x6A82);
        }
        if (!sm && appletSelected) {
            return sw(0x6982);
        }
        selected = file;
        if (p2 == 0x0C) {
            return sw(0x9000);
        }
        byte[] fcp = TLVUtil.wrapDO(0x62, concat(TLVUtil.wrapDO(0x80, new byte[]{(byte) (file.length >> 8), (byte) file.length}), TLVUtil.wrapDO(0x83, data)));
        return concat(fcp, sw(0x9000));
    }

    private Map<Short, byte[]> currentFiles() {
        return appletSelected ? files : rootFiles;
    }

    private byte[] read(byte[] file, int offset, int ne) {
        if (file == null) {
            return sw(0x6986);
        }
        if (offset > file.length) {
            return sw(0x6B00);
        }
        return concat(Arrays.copyOfRange(file, offset, Math.min(file.length, offset + ne)), sw(0x9000));
    }

    private byte[] mutualAuthenticate(byte[] data) throws GeneralSecurityException {
        // A failed attempt keeps the challenge, so a retry of the same command is refused again.
        byte[] challenge = rndIC;
        if (challenge == null || data.length != 40) {
            return sw(0x6985);
        }
        byte[] eIfd = Arrays.copyOf(data, 32);
        if (!Arrays.equals(mac(kMac, Util.pad(eIfd, 8)), Arrays.copyOfRange(data, 32, 40))) {
            return sw(0x6300);
        }
        byte[] s = crypt(Cipher.DECRYPT_MODE, kEnc, eIfd);
        if (!Arrays.equals(Arrays.copyOfRange(s, 8, 16), challenge)) {
            return sw(0x6300);
        }
        rndIC = null;
        byte[] kIc = new byte[16];
        RANDOM.nextBytes(kIc);
        byte[] eIc = crypt(Cipher.ENCRYPT_MODE, kEnc, concat(challenge, Arrays.copyOf(s, 8), kIc));
        byte[] seed = new byte[16];
        for (int i = 0; i < 16; i++) {
            seed[i] = (byte) (s[16 + i] ^ kIc[i]);
        }
        ksEnc = Util.deriveKey(seed, Util.ENC_MODE);
        ksMac = Util.deriveKey(seed, Util.MAC_MODE);
        ssc = new BigInteger(1, concat(Arrays.copyOfRange(challenge, 4, 8), Arrays.copyOfRange(s, 4, 8))).longValue();
        return concat(eIc, mac(kMac, Util.pad(eIc, 8)), sw(0x9000));
    }

    /** Unwraps a secure messaging command (DO'85'/'87', DO'97', DO'8E'), runs it and wraps the answer. */
    private byte[] secure(CommandAPDU c) throws GeneralSecurityException {
        Map<Integer, byte[]> dos = new HashMap<>();
        ByteArrayOutputStream macced = new ByteArrayOutputStream();
        byte[] body = c.getData();
        for (int i = 0; i < body.length; ) {
            int tag = body[i] & 0xFF, len = body[i + 1] & 0xFF, hdr = 2;
            if (len > 0x80) {
                hdr += len & 0x7F;
                len = new BigInteger(1, Arrays.copyOfRange(body, i + 2, i + hdr)).intValue();
            }
            dos.put(tag, Arrays.copyOfRange(body, i + hdr, i + hdr + len));
            if (tag != 0x8E) {
                macced.write(body, i, hdr + len);
            }
            i += hdr + len;
        }
        ssc++;
        int bs = blockSize();
        byte[] n = concat(counter(), Util.pad(new byte[]{(byte) c.getCLA(), (byte) c.getINS(), (byte) c.getP1(), (byte) c.getP2()}, bs), macced.toByteArray());
        if (!Arrays.equals(mac(ksMac, macced.size() > 0 ? Util.pad(n, bs) : n), dos.get(0x8E))) {
            ksEnc = ksMac = null;
            return sw(0x6988);
        }
        byte[] data = new byte[0];
        byte[] enc = dos.containsKey(0x87) ? Arrays.copyOfRange(dos.get(0x87), 1, dos.get(0x87).length) : dos.get(0x85);
        if (enc != null) {
            try {
                data = Util.unpad(smCrypt(Cipher.DECRYPT_MODE, enc));
            } catch (javax.crypto.BadPaddingException e) {
                ksEnc = ksMac = null;
                return sw(0x6988);
            }
        }
        byte[] le = dos.get(0x97);
        int ne = le == null ? 0 : new BigInteger(1, le).intValue();
        if (le != null && ne == 0) {
            ne = le.length == 1 ? 256 : 65536;
        }
        byte[] resp = process(c.getINS(), c.getP1(), c.getP2(), data, ne, true);
        byte[] out = new byte[0];
        ssc++;
        if (resp.length > 2) {
            byte[] cipher = smCrypt(Cipher.ENCRYPT_MODE, Util.pad(Arrays.copyOf(resp, resp.length - 2), bs));
            out = c.getINS() % 2 == 1 ? TLVUtil.wrapDO(0x85, cipher) : TLVUtil.wrapDO(0x87, concat(new byte[]{1}, cipher));
        }
        byte[] status = Arrays.copyOfRange(resp, resp.length - 2, resp.length);
        out = concat(out, TLVUtil.wrapDO(0x99, status));
        return concat(out, TLVUtil.wrapDO(0x8E, mac(ksMac, Util.pad(concat(counter(), out), bs))), status);
    }

    /** 8 for 3DES (BAC, BAP), 16 for AES (PACE) session keys: SSC length and padding block. */
    private int blockSize() {
        return "AES".equals(ksEnc.getAlgorithm()) ? 16 : 8;
    }

    private byte[] counter() {
        int bs = blockSize();
        return ByteBuffer.allocate(bs).putLong(bs - 8, ssc).array();
    }

    /** 3DES with a zero IV; AES with IV = E(KS.enc, SSC) (ICAO 9303-11, 9.8.6.1). */
    private byte[] smCrypt(int mode, byte[] data) throws GeneralSecurityException {
        if (blockSize() == 8) {
            return crypt(mode, ksEnc, data);
        }
        Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding", BC);
        ecb.init(Cipher.ENCRYPT_MODE, ksEnc);
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding", BC);
        cipher.init(mode, ksEnc, new IvParameterSpec(ecb.doFinal(counter())));
        return cipher.doFinal(data);
    }

    /** Retail MAC for 3DES keys, AES-CMAC cut to 8 bytes for AES keys. */
    private static byte[] mac(SecretKey key, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("AES".equals(key.getAlgorithm()) ? "AESCMAC" : "ISO9797Alg3Mac", BC);
        mac.init(key);
        return Arrays.copyOf(mac.doFinal(data), 8);
    }

    private static byte[] crypt(int mode, SecretKey key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding", BC);
        cipher.init(mode, key, new IvParameterSpec(new byte[8]));
        return cipher.doFinal(data);
    }

    protected static byte[] sw(int sw) {
        return new byte[]{(byte) (sw >> 8), (byte) sw};
    }

    protected static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    /** Width and height from the JPEG's start-of-frame marker. */
    private static int[] jpegSize(byte[] j) {
        for (int i = 2; i + 8 < j.length; i += 2 + ((j[i + 2] & 0xFF) << 8 | (j[i + 3] & 0xFF))) {
            int marker = j[i + 1] & 0xFF;
            if (marker >= 0xC0 && marker <= 0xC3) {
                return new int[]{(j[i + 7] & 0xFF) << 8 | (j[i + 8] & 0xFF), (j[i + 5] & 0xFF) << 8 | (j[i + 6] & 0xFF)};
            }
        }
        return new int[2];
    }

    /** Generates the test CSCA and the document signer it certifies, once per process. */
    private static synchronized void initPki() throws GeneralSecurityException {
        if (cscaCert != null) {
            return;
        }
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair cscaKeys = gen.generateKeyPair();
        dsKeys = gen.generateKeyPair();
        X500Principal csca = new X500Principal("CN=Simulated CSCA,O=Test,C=UT");
        cscaCert = certificate(csca, csca, cscaKeys, cscaKeys.getPrivate(), true);
        dsCert = certificate(csca, new X500Principal("CN=Simulated Document Signer,O=Test,C=UT"), dsKeys, cscaKeys.getPrivate(), false);
    }

    @SuppressWarnings("deprecation")
    private static X509Certificate certificate(X500Principal issuer, X500Principal subject, KeyPair keys, PrivateKey signer, boolean ca) throws GeneralSecurityException {
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        gen.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
        gen.setIssuerDN(issuer);
        gen.setSubjectDN(subject);
        gen.setNotBefore(new Date(System.currentTimeMillis() - 86400000L));
        gen.setNotAfter(new Date(System.currentTimeMillis() + 10 * 365 * 86400000L));
        gen.setPublicKey(keys.getPublic());
        gen.setSignatureAlgorithm("SHA256withRSA");
        gen.addExtension(Extension.keyUsage, true, new KeyUsage(ca ? KeyUsage.keyCertSign | KeyUsage.cRLSign : KeyUsage.digitalSignature));
        if (ca) {
            gen.addExtension(Extension.basicConstraints, true, new BasicConstraints(0));
        }
        return gen.generate(signer);
    }
}
