/*
 * Moves two-digit date fields between a configured display order and year-first order, and parses
 * dd.MM.yyyy text into a Date.
 */
package com.pelmelin.core.utils;

import android.text.TextUtils;

import com.pelmelin.core.configuration.Configuration;
import com.pelmelin.core.configuration.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FormatUtils {

    private final static String TAG = "FormatUtils";

    /**
     * Each letter's position in the enum name is used directly as a character offset into date, so
     * date must have no separators and two characters per field; for a name like DDMMYY, "311299"
     * becomes "991231". A shorter string throws StringIndexOutOfBoundsException.
     */
    public static String formatDateToYYMMDD(final DateFormat dateFormat, final String date) {
        final String dateFormatString = dateFormat.name();

        final int yearIndex = dateFormatString.indexOf('Y');
        final int monthIndex = dateFormatString.indexOf('M');
        final int dayIndex = dateFormatString.indexOf('D');

        final String year = date.substring(yearIndex, yearIndex + 2);
        final String month = date.substring(monthIndex, monthIndex + 2);
        final String day = date.substring(dayIndex, dayIndex + 2);

        return year + month + day;
    }

    public static Date formatStringToDate(final String date) {
        // Only 10-character strings are tried, and SimpleDateFormat is lenient by default, so
        // "32.01.2020" rolls over to 1 February instead of failing.
        if (date != null && date.length() == 10) {
            try {
                final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
                return simpleDateFormat.parse(date);
            } catch (ParseException ignored) {
            }
        }

        // Any other length, a null value or a parse failure ends here: the date is logged and null
        // is returned.
        LogUtils.e(TAG, "formatStringToDate: Unknown date format \"" + date + "\"!");

        return null;
    }

    public static String formatDate(final Configuration configuration, final String dateString) {
        if (dateString == null) {
            return "";
        }

        final String dateFormatString = configuration.getDateFormat().toString();
        final String dateSeparator = configuration.getDateSeparator().toString();

        // Halving a letter's position turns it into an output slot, assuming each letter appears
        // as a pair; with "DDMMYY", day is slot 0, month 1 and year 2, so "991231" with "."
        // becomes "31.12.99".
        final int yearSlot = dateFormatString.indexOf('Y') / 2;
        final int monthSlot = dateFormatString.indexOf('M') / 2;
        final int daySlot = dateFormatString.indexOf('D') / 2;

        final String[] formattedDate = new String[3];

        // The input is read year-first, as YYMMDD or YYYYMMDD; any other length is returned
        // unchanged, and null returns an empty string.
        if (dateString.length() == 6) {
            formattedDate[yearSlot] = dateString.substring(0, 2);
            formattedDate[monthSlot] = dateString.substring(2, 4);
            formattedDate[daySlot] = dateString.substring(4, 6);

            return TextUtils.join(dateSeparator, formattedDate);
        } else if (dateString.length() == 8) {
            formattedDate[yearSlot] = dateString.substring(0, 4);
            formattedDate[monthSlot] = dateString.substring(4, 6);
            formattedDate[daySlot] = dateString.substring(6, 8);

            return TextUtils.join(dateSeparator, formattedDate);
        } else {
            return dateString;
        }
    }

}
