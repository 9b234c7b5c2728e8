/*
 * Plain holder of three strings describing the integrating app; every field starts null and each
 * setter replaces it, with no checks on format or emptiness.
 */
package nl.galtatia.mrtd.model;

/**
 * The integrating app: package name, version and the customer's application name.
 */
public class App {
    private String packageName;
    private String appVersion;
    /**
     * The customer's application name, kept apart from the package name so a report can show both.
     */
    private String customerName;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }
}
