package nl.galtatia.mrtd.model;

/**
 * The access-control option the integrator chose for a read.
 */
public enum AccessControlPreference {
    AUTO,
    BAC_ONLY,
    PACE_ONLY,
    BAC_PREFERRED,
    PACE_PREFERRED
}
