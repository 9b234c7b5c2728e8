package nl.galtatia.logging.data.lds.datagroups.edl;

/**
 * eDL DG11 (domestic data) without its values: its length and the tags present.
 */
public class EDLDG11 {
    private Integer length;
    /**
     * Tags only, so DG11 values never enter this record.
     */
    private int[] tagPresenceList;

    public void setLength(Integer length) { this.length = length; }
    public void setTagPresenceList(int[] tagPresenceList) { this.tagPresenceList = tagPresenceList; }
}
