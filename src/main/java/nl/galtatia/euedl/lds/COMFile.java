package nl.galtatia.euedl.lds;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * EF.COM of an EU driving licence (tag 0x60): the LDS version (0x5F01) and the tags of the data
 * groups present (0x5C).
 */
public class COMFile extends DrivingLicenseFile {
    /** Data group tags of ISO/IEC 18013-2, indexed by data group number (0: none). */
    private static final int[] DG_TAGS = {0, 0x61, 0x6B, 0x6C, 0x65, 0x67, 0x75, 0x63, 0x76, 0x70, 0, 0x6D, 0x71, 0x6F, 0x6E};

    /**
     * Stays null when the file has no 0x5F01 element.
     */
    private String version;
    private final List<Integer> dataGroupNumbers = new ArrayList<>();

    public COMFile(InputStream inputStream) throws IOException {
        super(inputStream);
        forEachElement((tag, value) -> {
            if (tag == 0x5F01) {
                version = toText(value);
            } else if (tag == 0x5C) {
                // Each byte of the 0x5C value is one data group tag; bytes matching no table entry
                // are dropped, and a tag listed twice is added twice.
                for (byte dgTag : value) {
                    // Starts at 1 so the placeholder at index 0 is never reported.
                    for (int dg = 1; dg < DG_TAGS.length; dg++) {
                        if (DG_TAGS[dg] == (dgTag & 0xFF)) {
                            dataGroupNumbers.add(dg);
                        }
                    }
                }
            }
        });
    }

    public String getVersion() {
        return version;
    }

    /** The numbers of the data groups listed, in the order listed. */
    public List<Integer> getDataGroupNumbers() {
        // Returns the list itself, not a copy.
        return dataGroupNumbers;
    }
}
