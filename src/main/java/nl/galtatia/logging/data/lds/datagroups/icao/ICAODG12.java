package nl.galtatia.logging.data.lds.datagroups.icao;

/**
 * DG12 without personal data: its length and the tags present.
 */
public class ICAODG12 {
    private Integer length;
    /**
     * Tags present in DG12; their values are never stored here.
     */
    private int[] tagPresenceList;

    public void setLength(Integer length) { this.length = length; }
    public void setTagPresenceList(int[] tagPresenceList) { this.tagPresenceList = tagPresenceList; }
}
