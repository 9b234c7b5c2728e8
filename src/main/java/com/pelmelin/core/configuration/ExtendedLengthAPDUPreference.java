/*
 * Whether extended-length APDUs are used automatically or are switched off.
 */
package com.pelmelin.core.configuration;

public enum ExtendedLengthAPDUPreference {
    AUTO,
    DISABLED
}
