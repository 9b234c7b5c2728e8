/*
 * Options for choosing BAC or PACE chip access, preferred, exclusive or automatic.
 */
package com.pelmelin.core.configuration;

public enum AccessControlOption {
    AUTO,
    BAC_PREFERRED,
    PACE_PREFERRED,
    BAC_ONLY,
    PACE_ONLY
}
