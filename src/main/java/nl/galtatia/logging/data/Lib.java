/*
 * Holds three library version strings, a country code and one nested preferences object. The
 * preferences have the only getter here, so callers can fetch that object and set its fields in
 * place.
 */
package nl.galtatia.logging.data;

/**
 * Library versions, the network country and the reader preferences.
 */
public class Lib {
    private String coreVersion;
    private String nfcVersion;
    private String ocrVersion;
    private String mobileCountryCode;
    /**
     * Stays null until the setter is called; the getter hands out this same object, not a copy.
     */
    private MRTDConfigurationPreferences mrtdConfigurationPreferences;

    public void setCoreVersion(String coreVersion) { this.coreVersion = coreVersion; }
    public void setNfcVersion(String nfcVersion) { this.nfcVersion = nfcVersion; }
    public void setOcrVersion(String ocrVersion) { this.ocrVersion = ocrVersion; }
    public void setMobileCountryCode(String mobileCountryCode) { this.mobileCountryCode = mobileCountryCode; }
    public MRTDConfigurationPreferences getMRTDConfigurationPreferences() { return mrtdConfigurationPreferences; }
    public void setMRTDConfigurationPreferences(MRTDConfigurationPreferences preferences) { this.mrtdConfigurationPreferences = preferences; }
}
