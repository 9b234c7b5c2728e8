package nl.galtatia.logging.data;

/**
 * The reader preferences the app asked for, as enum names.
 */
public class MRTDConfigurationPreferences {
    private String accessControlPreference;
    private String extendedLengthAPDUPreference;

    public void setAccessControlPreference(String accessControlPreference) { this.accessControlPreference = accessControlPreference; }
    public void setExtendedLengthAPDUPreference(String preference) { this.extendedLengthAPDUPreference = preference; }
}
