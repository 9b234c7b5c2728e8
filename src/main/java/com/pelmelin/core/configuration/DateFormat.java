package com.pelmelin.core.configuration;

/**
 * Order of year, month and day in dates shown to and entered by the user. The position of each
 * letter pair in the name is the position of that part in the date.
 */
public enum DateFormat {
    /**
     * E.g. 31 December 1999 is 991231 as YYMMDD, 311299 as DDMMYY and 123199 as MMDDYY.
     */
    YYMMDD,
    DDMMYY,
    MMDDYY
}
