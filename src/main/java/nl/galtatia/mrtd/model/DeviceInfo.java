/*
 * Mutable record of the phone's identity and NFC limits, filled field by field through setters;
 * each getter returns null until its setter has run.
 */
package nl.galtatia.mrtd.model;

/**
 * The phone: make, model, OS, and the NFC limits of its IsoDep interface. Unset values are null.
 */
public class DeviceInfo {
    private String brand;
    private String manufacturer;
    private String model;
    private String osVersion;
    /**
     * Free-form string; nothing here restricts it to one platform name.
     */
    private String platform;
    /**
     * Boxed so null means not yet set; setExtendedLengthApduSupported takes a primitive, so once
     * set it cannot be cleared back to null.
     */
    private Boolean extendedLengthApduSupported;
    /**
     * Likewise null until setMaxTransceiveLength runs; there is no range check, so zero or a
     * negative int is stored as given.
     */
    private Integer maxTransceiveLength;

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getOSVersion() {
        return osVersion;
    }

    public void setOSVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public Boolean getExtendedLengthApduSupported() {
        return extendedLengthApduSupported;
    }

    public void setExtendedLengthApduSupported(boolean extendedLengthApduSupported) {
        this.extendedLengthApduSupported = extendedLengthApduSupported;
    }

    public Integer getMaxTransceiveLength() {
        return maxTransceiveLength;
    }

    public void setMaxTransceiveLength(int maxTransceiveLength) {
        this.maxTransceiveLength = maxTransceiveLength;
    }
}
