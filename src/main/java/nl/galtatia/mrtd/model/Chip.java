package nl.galtatia.mrtd.model;

import java.util.Set;

/**
 * What is known about the chip of the tag: its NFC technologies, whether it was read and whether
 * it handles extended-length APDUs. Unset values are null.
 */
public class Chip {
    private Set<ChipType> chipTypes;
    private Boolean chipRead;
    private Boolean extendedLengthAPDUSupported;

    public Set<ChipType> getChipTypes() {
        return chipTypes;
    }

    public void setChipTypes(Set<ChipType> chipTypes) {
        this.chipTypes = chipTypes;
    }

    public Boolean getChipRead() {
        return chipRead;
    }

    public void setChipRead(boolean chipRead) {
        this.chipRead = chipRead;
    }

    public Boolean getExtendedLengthAPDUSupported() {
        return extendedLengthAPDUSupported;
    }

    public void setExtendedLengthAPDUSupported(boolean extendedLengthAPDUSupported) {
        this.extendedLengthAPDUSupported = extendedLengthAPDUSupported;
    }
}
