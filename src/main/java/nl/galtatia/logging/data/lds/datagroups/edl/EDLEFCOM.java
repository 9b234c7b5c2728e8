package nl.galtatia.logging.data.lds.datagroups.edl;

/**
 * eDL EF.COM: the LDS version and the data groups listed.
 */
public class EDLEFCOM {
    private String version;
    /**
     * These are data group numbers, not tags as in the ICAO EF.COM.
     */
    private int[] dataGroupNumbers;

    public void setVersion(String version) { this.version = version; }
    public void setDataGroupNumbers(int[] dataGroupNumbers) { this.dataGroupNumbers = dataGroupNumbers; }
}
