// Stand-in for an EU driving licence chip (Commission Regulation (EU) No 383/2012, ISO/IEC 18013-2/-3):
// the eDL applet with Basic Access Protection (configuration 1: BAC with the key seed taken from
// the licence's MRZ line) and EF.COM, DG1 (holder fields), DG5 (signature image), DG6 (portrait),
// DG12 (scanning area identifier) and EF.SOd at the eDL file ids, built from the given input.
package nl.galtatia.stubs.chip;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.sf.scuba.tlv.TLVUtil;

public class SimulatedDrivingLicence extends SimulatedPassport {
    private static final byte[] EDL_AID = {(byte) 0xA0, 0x00, 0x00, 0x04, 0x56, 0x45, 0x44, 0x4C, 0x2D, 0x30, 0x31};
    private static final Set<Integer> DATE_TAGS = Set.of(0x5F06, 0x5F0A, 0x5F0B);

    /**
     * @param mrz    the licence's 30-character MRZ line, e.g. {@code D1NLD15094962111659VW87Z78NB84}
     * @param holder the DG1 holder fields by tag (0x5F03 to 0x5F0E), dates as ddMMyyyy
     */
    public SimulatedDrivingLicence(String mrz, Map<Integer, String> holder, byte[] signatureJpeg, byte[] faceJpeg) throws GeneralSecurityException {
        super(EDL_AID, Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(mrz.substring(1, 29).getBytes(StandardCharsets.ISO_8859_1)), 16));
        try {
            ByteArrayOutputStream fields = new ByteArrayOutputStream();
            for (Map.Entry<Integer, String> field : new TreeMap<>(holder).entrySet()) {
                String value = field.getValue();
                fields.write(TLVUtil.wrapDO(field.getKey(), DATE_TAGS.contains(field.getKey()) ? bcd(value) : value.getBytes(StandardCharsets.UTF_8)));
            }
            // One vehicle category: code;date of issue;date of expiry;code;sign;value
            byte[] category = concat("B;".getBytes(StandardCharsets.US_ASCII), bcd(holder.get(0x5F0A)), new byte[]{';'}, bcd(holder.get(0x5F0B)), ";;;".getBytes(StandardCharsets.US_ASCII));
            byte[] dg1 = TLVUtil.wrapDO(0x61, concat(TLVUtil.wrapDO(0x5F02, fields.toByteArray()),
                    TLVUtil.wrapDO(0x7F63, concat(TLVUtil.wrapDO(0x02, new byte[]{1}), TLVUtil.wrapDO(0x87, category)))));
            byte[] dg5 = TLVUtil.wrapDO(0x67, TLVUtil.wrapDO(0x5F43, signatureJpeg));
            byte[] dg6 = faceFile(faceJpeg);
            byte[] dg12 = TLVUtil.wrapDO(0x71, concat(TLVUtil.wrapDO(0x80, new byte[]{1}), TLVUtil.wrapDO(0x81, mrz.substring(1, 29).getBytes(StandardCharsets.ISO_8859_1))));
            files.put((short) 0x001E, TLVUtil.wrapDO(0x60, concat(TLVUtil.wrapDO(0x5F01, "0100".getBytes(StandardCharsets.US_ASCII)),
                    TLVUtil.wrapDO(0x5C, new byte[]{0x61, 0x67, 0x75, 0x71}))));
            files.put((short) 0x0001, dg1);
            files.put((short) 0x0005, dg5);
            files.put((short) 0x0006, dg6);
            files.put((short) 0x000C, dg12);
            files.put((short) 0x001D, sod(Map.of(1, dg1, 5, dg5, 6, dg6, 12, dg12)));
        } catch (IOException e) {
            throw new GeneralSecurityException(e);
        }
    }

    /** ddMMyyyy as 4 BCD bytes. */
    private static byte[] bcd(String digits) {
        byte[] bcd = new byte[digits.length() / 2];
        for (int i = 0; i < bcd.length; i++) {
            bcd[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return bcd;
    }
}
