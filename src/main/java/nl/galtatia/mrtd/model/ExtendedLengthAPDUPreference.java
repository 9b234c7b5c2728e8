package nl.galtatia.mrtd.model;

/**
 * The extended-length APDU option the integrator chose for a read.
 */
public enum ExtendedLengthAPDUPreference {
    AUTO,
    /**
     * This is the integrator's choice. The setting actually used is MRTDConfiguration's
     * extendedLengthAPDUEnabled.
     */
    DISABLED
}
