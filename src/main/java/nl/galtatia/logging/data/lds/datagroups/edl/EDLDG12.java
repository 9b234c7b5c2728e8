package nl.galtatia.logging.data.lds.datagroups.edl;

/**
 * eDL DG12: the SAI type, and whether the SAI equals the one in the MRZ read by OCR (null when
 * that MRZ is unknown).
 */
public class EDLDG12 {
    private Integer length;
    private Integer saiType;
    /**
     * Null means there was no OCR MRZ to compare with, which is not the same as a mismatch.
     */
    private Boolean saiMatchesMRZ;

    public void setLength(Integer length) { this.length = length; }
    public void setSaiType(Integer saiType) { this.saiType = saiType; }
    public void setSaiMatchesMRZ(Boolean match) { this.saiMatchesMRZ = match; }
}
