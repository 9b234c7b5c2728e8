package nl.galtatia.euedl.lds;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import net.sf.scuba.tlv.TLVInputStream;
import net.sf.scuba.tlv.TLVUtil;

import org.jmrtd.lds.LDSFile;

/**
 * A file of the EU driving licence LDS (ISO/IEC 18013-2): one BER-TLV data object. Unlike JMRTD's
 * data groups, the eDL files number and tag their data groups differently.
 */
public abstract class DrivingLicenseFile implements LDSFile {
    private final int tag;
    private final byte[] value;

    /**
     * Only the first data object is read; any bytes after it stay in the stream.
     */
    protected DrivingLicenseFile(InputStream inputStream) throws IOException {
        final TLVInputStream tlvIn = new TLVInputStream(inputStream);
        tag = tlvIn.readTag();
        // readLength must come before readValue, which reads the number of bytes that length
        // declared.
        tlvIn.readLength();
        value = tlvIn.readValue();
    }

    @Override
    public byte[] getEncoded() {
        // Rebuilt from tag and value rather than kept as read from the card.
        return TLVUtil.wrapDO(tag, value);
    }

    @Override
    public int getLength() {
        // Encodes the file again on every call.
        return getEncoded().length;
    }

    /**
     * Calls the visitor for each primitive data object inside this file, opening constructed ones
     * and DG1's holder details (0x5F02), which are nested although the tag reads primitive.
     */
    protected void forEachElement(ElementVisitor visitor) throws IOException {
        forEachElement(value, visitor);
    }

    private static void forEachElement(byte[] bytes, ElementVisitor visitor) throws IOException {
        final TLVInputStream tlvIn = new TLVInputStream(new ByteArrayInputStream(bytes));
        // Reads until the bytes are used up; a truncated element throws IOException.
        while (tlvIn.available() > 0) {
            final int elementTag = tlvIn.readTag();
            tlvIn.readLength();
            final byte[] elementValue = tlvIn.readValue();
            // The visitor never sees a constructed tag or 0x5F02 itself, only the primitive
            // elements inside them, at any depth.
            if (TLVUtil.isPrimitive(elementTag) && elementTag != 0x5F02) {
                visitor.visit(elementTag, elementValue);
            } else {
                forEachElement(elementValue, visitor);
            }
        }
    }

    protected static String toText(byte[] bytes) {
        // trim also drops leading and trailing control characters such as 0x00 padding.
        return new String(bytes, StandardCharsets.UTF_8).trim();
    }

    /** BCD digits as text: a date {@code 0x31 0x12 0x19 0x80} becomes {@code "31121980"} (ddMMyyyy). */
    protected static String toDigits(byte[] bcd) {
        final StringBuilder digits = new StringBuilder();
        for (byte b : bcd) {
            // The & 0x0F keeps sign extension of bytes such as 0x98 out of the digits; a nibble
            // above 9 is written as two digits, e.g. "10".
            digits.append((b >> 4) & 0x0F).append(b & 0x0F);
        }
        return digits.toString();
    }

    protected interface ElementVisitor {
        void visit(int tag, byte[] value) throws IOException;
    }
}
