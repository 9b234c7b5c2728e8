package nl.galtatia.logging.data.lds.datagroups.icao;

/**
 * EF.COM: LDS and Unicode versions and the data-group tags listed.
 */
public class ICAOEFCOM {
    private String ldsVersion;
    private String unicodeVersion;
    /**
     * These are tags, not data group numbers; LDSFileUtil.lookupDataGroupNumberByTag maps them.
     */
    private int[] tagList;

    public void setLdsVersion(String ldsVersion) { this.ldsVersion = ldsVersion; }
    public void setUnicodeVersion(String unicodeVersion) { this.unicodeVersion = unicodeVersion; }
    public void setTagList(int[] tagList) { this.tagList = tagList; }
}
