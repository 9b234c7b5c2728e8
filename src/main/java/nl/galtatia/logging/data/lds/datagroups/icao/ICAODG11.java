package nl.galtatia.logging.data.lds.datagroups.icao;

/**
 * DG11 without personal data: its length, the tags present, and whether its name of holder
 * matches the name in the DG1 MRZ.
 */
public class ICAODG11 {
    private Integer length;
    /**
     * Tags only; the DG11 field values are not kept.
     */
    private int[] tagPresenceList;
    /**
     * This is a Boolean, not a boolean, so a comparison that was never made can stay null.
     */
    private Boolean nameOfHolderMatchesDG1;

    public void setLength(Integer length) { this.length = length; }
    public void setTagPresenceList(int[] tagPresenceList) { this.tagPresenceList = tagPresenceList; }
    public void setNameOfHolderMatchesDG1(Boolean match) { this.nameOfHolderMatchesDG1 = match; }
}
