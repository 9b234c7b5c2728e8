package nl.galtatia.euedl.lds;

import java.io.IOException;
import java.io.InputStream;

/**
 * DG12 of an EU driving licence (tag 0x71): the scanning area identifier (SAI) the access key
 * comes from: its type (0x80; 1 = MRZ) and the SAI string (0x81), for an MRZ the BAP input string
 * (MRZ positions 2 to 29, e.g. {@code 1NLD15094962111659VW87Z78NB8}).
 */
public class DG12File extends DrivingLicenseFile {
    /**
     * -1 marks an absent type; a byte read as 0 to 255 never equals it.
     */
    private int saiType = -1;
    private String saiString;

    public DG12File(InputStream inputStream) throws IOException {
        super(inputStream);
        forEachElement((tag, value) -> {
            // Only the first byte of the type is used; an empty value leaves -1.
            if (tag == 0x80 && value.length > 0) {
                saiType = value[0] & 0xFF;
            } else if (tag == 0x81) {
                // toText trims, so surrounding padding is not part of the SAI string.
                saiString = toText(value);
            }
        });
    }

    /** The SAI type, -1 if absent. */
    public int getSAIType() {
        return saiType;
    }

    public String getSAIString() {
        return saiString;
    }
}
