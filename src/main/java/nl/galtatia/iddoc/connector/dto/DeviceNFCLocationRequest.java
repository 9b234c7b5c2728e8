/*
 * Immutable, serializable value holding a device's manufacturer and model, posted as a request
 * body; equals and hashCode both derive from exactly these two fields, so equal requests behave as
 * one key in hash-based collections.
 */
package nl.galtatia.iddoc.connector.dto;

import java.io.Serializable;
import java.util.Objects;

/**
 * Device specific data to be posted when requesting NFC location info for this device
 */

@SuppressWarnings("unused")
public class DeviceNFCLocationRequest implements Serializable {
    private final String manufacturer;
    private final String deviceModel;

    public DeviceNFCLocationRequest(String manufacturer, String deviceModel) {
        this.manufacturer = manufacturer;
        this.deviceModel = deviceModel;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DeviceNFCLocationRequest request = (DeviceNFCLocationRequest) o;
        // Both fields must be non-null here, since equals is called on them directly; hashCode
        // below goes through Objects.hash, which accepts nulls.
        return manufacturer.equals(request.manufacturer) && deviceModel.equals(request.deviceModel);
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    @Override
    public int hashCode() {
        return Objects.hash(manufacturer, deviceModel);
    }
}
