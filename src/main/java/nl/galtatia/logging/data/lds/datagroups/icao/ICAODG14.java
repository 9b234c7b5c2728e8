package nl.galtatia.logging.data.lds.datagroups.icao;

/**
 * DG14 (security infos): the raw file and the object identifiers of its security infos.
 */
public class ICAODG14 {
    /**
     * Unlike most other data groups here, the whole file is kept as raw bytes.
     */
    private byte[] rawData;
    private String[] securityInfoOIDs;

    public void setRawData(byte[] rawData) { this.rawData = rawData; }
    public void setSecurityInfoOIDs(String[] oids) { this.securityInfoOIDs = oids; }
}
