package nl.galtatia.euedl.lds;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * DG11 of an EU driving licence (tag 0x6D): additional (domestic) details, whose data elements
 * the issuing state defines.
 */
public class DG11File extends DrivingLicenseFile {
    /**
     * Several nested templates are flattened by forEachElement, so their tags share this one map.
     */
    private final Map<Integer, String> elements = new LinkedHashMap<>();

    public DG11File(InputStream inputStream) throws IOException {
        super(inputStream);
        // A repeated tag keeps its first position in the order but takes the last value read.
        forEachElement((tag, value) -> elements.put(tag, toText(value)));
    }

    /** The primitive data elements as text, by tag, in the order read. */
    public Map<Integer, String> getElements() {
        return elements;
    }
}
