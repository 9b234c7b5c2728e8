/*
 * Holds three strings, each set through its own setter; with no getters, they are read only when
 * the object is serialized.
 */
package nl.galtatia.logging.data;

/**
 * The host application.
 */
public class App {
    private String packageName;
    private String appVersion;
    private String customerName;

    public void setPackageName(String packageName) { this.packageName = packageName; }
    public void setAppVersion(String appVersion) { this.appVersion = appVersion; }
    public void setCustomerName(String customerName) { this.customerName = customerName; }
}
