/*
 * Mutable report section that puts library versions next to the read's configuration. It holds
 * both the MRTDConfiguration actually used and the MRTDConfigurationPreferences the integrator
 * asked for, so the two can be compared. Every field starts null.
 */
package nl.galtatia.mrtd.model;

/**
 * Library versions and the configuration a read ran with.
 */
public class Lib {
    private String coreVersion;
    private String nfcVersion;
    private String ocrVersion;
    /**
     * A plain string; nothing here checks its format.
     */
    private String mobileCountryCode;
    private OCRConfiguration ocrConfiguration;
    /**
     * Stored by reference, not copied: changes made to the configuration object after
     * setMRTDConfiguration still show through this getter.
     */
    private MRTDConfiguration mrtdConfiguration;
    /**
     * Kept by reference as well; null until setMRTDConfigurationPreferences runs.
     */
    private MRTDConfigurationPreferences mrtdConfigurationPreferences;

    public String getCoreVersion() {
        return coreVersion;
    }

    public void setCoreVersion(String coreVersion) {
        this.coreVersion = coreVersion;
    }

    public String getNFCVersion() {
        return nfcVersion;
    }

    public void setNFCVersion(String nfcVersion) {
        this.nfcVersion = nfcVersion;
    }

    public String getOCRVersion() {
        return ocrVersion;
    }

    public String getMobileCountryCode() {
        return mobileCountryCode;
    }

    public void setMobileCountryCode(String mobileCountryCode) {
        this.mobileCountryCode = mobileCountryCode;
    }

    public OCRConfiguration getOCRConfiguration() {
        return ocrConfiguration;
    }

    public MRTDConfiguration getMRTDConfiguration() {
        return mrtdConfiguration;
    }

    public void setMRTDConfiguration(MRTDConfiguration mrtdConfiguration) {
        this.mrtdConfiguration = mrtdConfiguration;
    }

    public MRTDConfigurationPreferences getMRTDConfigurationPreferences() {
        return mrtdConfigurationPreferences;
    }

    public void setMRTDConfigurationPreferences(MRTDConfigurationPreferences mrtdConfigurationPreferences) {
        this.mrtdConfigurationPreferences = mrtdConfigurationPreferences;
    }
}
