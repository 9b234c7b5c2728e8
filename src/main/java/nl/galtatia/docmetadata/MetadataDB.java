package nl.galtatia.docmetadata;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The document metadata database, read from its plain (decrypted) form. The same form is used for
 * the bundled asset and for server replies.
 * <p>
 * Format: UTF-8 text, one entry per line. Blank lines and lines starting with {@code #} are
 * skipped. Fields are separated by {@code ;}; an empty field means "not known" (null), an open
 * bound for dates, or 0 years.
 * <pre>
 * created=&lt;creation time stamp, milliseconds since 1970&gt;
 * ICAO;&lt;code&gt;;&lt;country&gt;;&lt;issuedFrom&gt;;&lt;issuedUntil&gt;;&lt;validityYears&gt;;&lt;minorValidityYears&gt;;&lt;chip&gt;;&lt;location&gt;;&lt;limitation&gt;;&lt;limitationAndroid&gt;;&lt;extLengthFallback&gt;
 * EDL;&lt;code&gt;;&lt;country&gt;;&lt;eDL version&gt;;&lt;chip&gt;;&lt;location&gt;;&lt;limitation&gt;;&lt;limitationAndroid&gt;;&lt;extLengthFallback&gt;
 * </pre>
 * code is the two-character document code (e.g. {@code P<}), country the alpha-3 issuing country
 * (both compared ignoring case). issuedFrom/issuedUntil ({@code yyyyMMdd}, inclusive) is the period
 * in which this version was issued; validityYears how long a document of this version is valid,
 * minorValidityYears the same for a holder under 18 at issue (empty: as validityYears). chip is a
 * {@link SupportType}, location a {@link ReadLocationInfo}, the limitations
 * {@link AccessControlLimitationType} names, extLengthFallback {@code true} or {@code false}.
 * <p>
 * Example:
 * <pre>
 * created=1714000000000
 * ICAO;P&lt;;NLD;;20211001;10;5;SUPPORTED;PASSPORT_INNER_BACK_MIDDLE;NONE;;true
 * ICAO;P&lt;;NLD;20211002;;10;5;SUPPORTED;PASSPORT_FRONT_MIDDLE;NONE;NO_PACE;false
 * EDL;D1;NLD;2;SUPPORTED;DL_MIDDLE;;;
 * </pre>
 * An ICAO document only shows its dates of birth and expiry, so per entry its issue date is taken
 * as the expiry date minus the entry's validity (the minor validity when the holder was then under
 * 18); the first entry whose issue period holds that date is chosen. Without an expiry date the
 * first entry for the code and country is chosen.
 */
public class MetadataDB {
    /**
     * Larger than any yyyyMMdd date, so an empty issuedUntil leaves the issue period open at the
     * end, as 0 does for an empty issuedFrom.
     */
    private static final int OPEN_END = 99999999;

    private final List<Entry> entries = new ArrayList<>();
    /**
     * Stays 0 when no created= line is present; a later created= line overrides an earlier one.
     */
    private long creationTimeStamp;

    public MetadataDB(InputStream inputStream) throws IOException {
        final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            // Trimmed first, so indented comments and whitespace-only lines are skipped too.
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            try {
                if (line.startsWith("created=")) {
                    // 8 is the length of "created="; a bad number throws NumberFormatException,
                    // caught below as a malformed entry.
                    creationTimeStamp = Long.parseLong(line.substring(8));
                    continue;
                }
                // Limit -1 keeps trailing empty fields: "EDL;D1;NLD;2;SUPPORTED;DL_MIDDLE;;;"
                // gives 9 fields, not 6, and so passes the count check.
                final String[] f = line.split(";", -1);
                final boolean icao = "ICAO".equals(f[0]);
                // A line of any other type is rejected, even when it has 9 or 12 fields.
                if (f.length != (icao ? 12 : 9) || !(icao || "EDL".equals(f[0]))) {
                    throw new IOException("Malformed metadata entry: " + line);
                }
                // Index of the chip field: 7 for ICAO, 4 for EDL; the five version fields follow
                // it in the same order in both types.
                final int t = icao ? 7 : 4;
                // valueOf is case-sensitive and throws IllegalArgumentException on an unknown
                // name; Boolean.valueOf never throws, and anything but "true" (any case) gives
                // false.
                final DocumentVersion version = new DocumentVersion(
                        f[t].isEmpty() ? null : SupportType.valueOf(f[t]),
                        f[t + 1].isEmpty() ? null : ReadLocationInfo.valueOf(f[t + 1]),
                        f[t + 2].isEmpty() ? null : AccessControlLimitationType.valueOf(f[t + 2]),
                        f[t + 3].isEmpty() ? null : AccessControlLimitationType.valueOf(f[t + 3]),
                        f[t + 4].isEmpty() ? null : Boolean.valueOf(f[t + 4]));
                if (icao) {
                    // An empty minor validity falls back to validityYears, not to 0.
                    final int validityYears = f[5].isEmpty() ? 0 : Integer.parseInt(f[5]);
                    entries.add(new Entry(true, f[1], f[2], f[3].isEmpty() ? 0 : Integer.parseInt(f[3]),
                            f[4].isEmpty() ? OPEN_END : Integer.parseInt(f[4]), validityYears,
                            f[6].isEmpty() ? validityYears : Integer.parseInt(f[6]), version));
                } else {
                    // The eDL version number is kept in from and must not be empty;
                    // Integer.parseInt("") throws.
                    entries.add(new Entry(false, f[1], f[2], Integer.parseInt(f[3]), 0, 0, 0, version));
                }
            } catch (IllegalArgumentException e) {
                // NumberFormatException is an IllegalArgumentException too, so any bad field makes
                // the whole database fail to load.
                throw new IOException("Malformed metadata entry: " + line, e);
            }
        }
    }

    public long getCreationTimeStamp() {
        return creationTimeStamp;
    }

    /**
     * The eDL version with this document code, issuing country and version number, or null.
     */
    public DocumentVersion getDocumentVersion(String documentCode, String country, int version) {
        // The first match in file order wins; later duplicates are never returned.
        for (Entry entry : entries) {
            if (!entry.icao && entry.matches(documentCode, country) && entry.from == version) {
                return entry.version;
            }
        }
        return null;
    }

    /**
     * The ICAO document version for a document with these MRZ dates ({@code yyMMdd}, or
     * {@code yyyyMMdd}); an unreadable date counts as unknown. Returns null when none fits.
     */
    public DocumentVersion getDocumentVersion(String documentCode, String country, String dateOfBirth, String dateOfExpiry) {
        // Latest year 2100 keeps a yyMMdd expiry in this century: "300101" becomes 20300101.
        final int expiry = toDate(dateOfExpiry, 2100);
        // Birth dates may not lie in the future: in 2025, "300101" becomes 19300101.
        final int birth = toDate(dateOfBirth, Calendar.getInstance().get(Calendar.YEAR));
        for (Entry entry : entries) {
            if (!entry.icao || !entry.matches(documentCode, country)) {
                continue;
            }
            // Without a readable expiry, the first ICAO entry for code and country is returned
            // whatever its period.
            if (expiry == 0) {
                return entry.version;
            }
            // Subtracting years * 10000 changes only the year of a yyyyMMdd number: 20310915 minus
            // 10 years gives 20210915.
            int issue = expiry - entry.validityYears * 10000;
            // Under 18 at issue: birth 20050301 and issue 20230215 differ by 179914, below 180000;
            // on the 18th birthday the difference is exactly 180000.
            if (birth > 0 && issue - birth < 180000) {
                issue = expiry - entry.minorValidityYears * 10000;
            }
            // Both bounds are inclusive.
            if (entry.from <= issue && issue <= entry.until) {
                return entry.version;
            }
        }
        return null;
    }

    /** yyMMdd (century chosen so the year is not after latestYear) or yyyyMMdd to yyyyMMdd; 0 if unreadable. */
    private static int toDate(String date, int latestYear) {
        // The whole string must be 6 or 8 digits; separators or any other length give 0.
        if (date == null || !date.matches("\\d{6}|\\d{8}")) {
            return 0;
        }
        int value = Integer.parseInt(date);
        if (date.length() == 6) {
            // "850615" becomes 20850615; with latest year 2025, 2085 is too late, so it becomes
            // 19850615.
            value += 20000000;
            if (value / 10000 > latestYear) {
                value -= 1000000;
            }
        }
        return value;
    }

    /**
     * EDL entries keep the version number in from and 0 in the other numeric fields.
     */
    private static class Entry {
        final boolean icao;
        final String code;
        final String country;
        /** Start of the issue period (ICAO) or the eDL version number (EDL). */
        final int from;
        final int until;
        final int validityYears;
        final int minorValidityYears;
        final DocumentVersion version;

        Entry(boolean icao, String code, String country, int from, int until, int validityYears, int minorValidityYears,
              DocumentVersion version) {
            this.icao = icao;
            this.code = code;
            this.country = country;
            this.from = from;
            this.until = until;
            this.validityYears = validityYears;
            this.minorValidityYears = minorValidityYears;
            this.version = version;
        }

        boolean matches(String documentCode, String issuingCountry) {
            // A null document code or country matches no entry, since equalsIgnoreCase returns
            // false for null.
            return code.equalsIgnoreCase(documentCode) && country.equalsIgnoreCase(issuingCountry);
        }
    }
}
