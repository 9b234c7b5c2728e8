package com.pelmelin.core.configuration;

/**
 * FULL shows the result screen after reading; NONE finishes the flow straight away.
 */
public enum NFCResultMode {
    /**
     * FULL is the default in NFCConfiguration.
     */
    FULL,
    NONE
}
