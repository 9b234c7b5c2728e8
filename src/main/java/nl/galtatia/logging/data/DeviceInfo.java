/*
 * Collects phone and operating-system descriptors as strings, plus two NFC limits, each set
 * separately through its setter with no getters to read them back.
 */
package nl.galtatia.logging.data;

/**
 * The phone and its NFC capabilities.
 */
public class DeviceInfo {
    private String brand;
    private String manufacturer;
    private String model;
    private String OSVersion;
    private String platform;
    /**
     * The type is boxed and the setters take boxed values too, so a capability that could not be
     * determined stays null instead of defaulting to false or zero.
     */
    private Boolean extendedLengthApduSupported;
    private Integer maxTransceiveLength;

    public void setBrand(String brand) { this.brand = brand; }
    public void setManufacturer(String manufacturer) { this.manufacturer = manufacturer; }
    public void setModel(String model) { this.model = model; }
    public void setOSVersion(String OSVersion) { this.OSVersion = OSVersion; }
    public void setPlatform(String platform) { this.platform = platform; }
    public void setExtendedLengthApduSupported(Boolean supported) { this.extendedLengthApduSupported = supported; }
    public void setMaxTransceiveLength(Integer maxTransceiveLength) { this.maxTransceiveLength = maxTransceiveLength; }
}
