package nl.galtatia.logging.data.lds.datagroups.edl;

/**
 * eDL DG1 without personal data: its length, the issuing member state and the licence
 * categories.
 */
public class EDLDG1 {
    /**
     * Only these three fields are kept; nothing about the holder is stored.
     */
    private Integer length;
    private String issuingMemberState;
    private String[] categories;

    public void setLength(Integer length) { this.length = length; }
    public void setIssuingMemberState(String issuingMemberState) { this.issuingMemberState = issuingMemberState; }
    /**
     * The array is stored as given, not copied.
     */
    public void setCategories(String[] categories) { this.categories = categories; }
}
