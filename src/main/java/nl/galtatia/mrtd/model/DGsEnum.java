package nl.galtatia.mrtd.model;

import java.util.HashSet;
import java.util.Set;

/**
 * ICAO data groups DG1 to DG16.
 */
public enum DGsEnum {
    DG1, DG2, DG3, DG4, DG5, DG6, DG7, DG8, DG9, DG10, DG11, DG12, DG13, DG14, DG15, DG16;

    /**
     * Maps data groups to their ICAO file identifiers: DGn has 0x0100 + n, e.g. DG1 gives 0x0101.
     */
    public static Set<Short> convertToIdSet(Set<DGsEnum> dgs) {
        Set<Short> ids = new HashSet<>();
        for (DGsEnum dg : dgs) {
            // Ordinal 0 is DG1, so 0x0101 + 0 = 0x0101, and DG14 (ordinal 13) gives 0x010E.
            ids.add((short) (0x0101 + dg.ordinal()));
        }
        return ids;
    }
}
