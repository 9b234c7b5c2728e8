package nl.galtatia.nfclocation;

/**
 * NFC chip location of the reader on the device.
 * <p>
 * The names describe the locations where manufacturers *could* place the NFC chip. Actual specs
 * for the particular phone can be found in {@link DeviceDatabase}.
 */
public enum DeviceNFCLocation {
    /**
     * Indexes start at 1 and are what locationAtIndex matches, so keep them unique and unchanged.
     */
    BACK_TOP_LEFT(1),
    BACK_TOP_MIDDLE(2),
    BACK_TOP_RIGHT(3),
    BACK_ABOVE_MIDDLE_LEFT(4),
    BACK_ABOVE_MIDDLE(5),
    BACK_ABOVE_MIDDLE_RIGHT(6),
    BACK_MIDDLE_LEFT(7),
    BACK_MIDDLE(8),
    BACK_MIDDLE_RIGHT(9),
    BACK_BOTTOM_LEFT(10),
    BACK_BOTTOM_MIDDLE(11),
    BACK_BOTTOM_RIGHT(12),
    FRONT_TOP_LEFT(13);

    private final int index;

    DeviceNFCLocation(int index) {
        this.index = index;
    }

    /**
     * Returns null when no constant has the index, for example 0 or 14.
     */
    public static DeviceNFCLocation locationAtIndex(int index) {
        for (DeviceNFCLocation item : DeviceNFCLocation.values()) {
            if (item.index == index) {
                return item;
            }
        }
        return null;
    }

    public int getIndex() {
        return index;
    }
}
