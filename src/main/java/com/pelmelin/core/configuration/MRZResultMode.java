package com.pelmelin.core.configuration;

/**
 * FULL shows the MRZ result screen; NONE skips it.
 */
public enum MRZResultMode {
    /**
     * FULL is the default in MRZConfiguration.
     */
    FULL,
    NONE
}
