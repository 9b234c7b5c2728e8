package nl.galtatia.mrtd.model;

/**
 * STANDARD sessions hand raw chip bytes to the progress callbacks; LIGHT sessions withhold them.
 */
public enum SessionType {
    /**
     * Declared first, so STANDARD has ordinal 0 and sorts before LIGHT.
     */
    STANDARD,
    LIGHT
}
