/*
 * Builds MetadataDB from a small semicolon-separated text held in memory and checks its lookups.
 * ICAO entries are chosen by document code, country and an issue date worked out from birth and
 * expiry dates, and EDL entries by version number. A line with too few fields makes construction
 * fail with IOException.
 */
package nl.galtatia.docmetadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class MetadataDBTest {
    /**
     * The first line holds the creation timestamp and the # line is skipped. The two NLD passport
     * lines split at the issue date: one ends at 20211001, the next starts at 20211002 with no
     * end, so no date falls in both. The EDL line is version 2.
     */
    private static final String DB = "created=1714000000000\n"
            + "# two passport versions, split by issue date\n"
            + "ICAO;P<;NLD;;20211001;10;5;SUPPORTED;PASSPORT_INNER_BACK_MIDDLE;NONE;;true\n"
            + "ICAO;P<;NLD;20211002;;10;5;SUPPORTED;PASSPORT_FRONT_MIDDLE;NONE;NO_PACE;false\n"
            + "EDL;D1;NLD;2;UNSUPPORTED;DL_MIDDLE;;;\n";

    /**
     * Feeds the text as UTF-8 bytes, the way a stream from a file would arrive.
     */
    private static MetadataDB db(String text) throws IOException {
        return new MetadataDB(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void icaoLookupPicksVersionByIssueDateFromBirthAndExpiry() throws IOException {
        MetadataDB metadata = db(DB);
        // The creation time comes from the created= line.
        assertEquals(1714000000000L, metadata.getCreationTimeStamp());
        // adult, expires 2030-05-01: issued 2020-05-01, the older version
        DocumentVersion old = metadata.getDocumentVersion("P<", "NLD", "800101", "300501");
        assertEquals(ReadLocationInfo.PASSPORT_INNER_BACK_MIDDLE, old.getReadLocation());
        assertEquals(Boolean.TRUE, old.isExtendedLengthAPDUFallbackSupported());
        // adult, expires 2033-05-01: issued 2023-05-01, the newer version
        DocumentVersion current = metadata.getDocumentVersion("p<", "nld", "800101", "330501");
        assertEquals(ReadLocationInfo.PASSPORT_FRONT_MIDDLE, current.getReadLocation());
        assertEquals(AccessControlLimitationType.NO_PACE, current.getAccessControlLimitationAndroid());
        // a minor at issue gets the 5 year validity: expires 2027-05-01, issued 2022-05-01
        assertEquals(ReadLocationInfo.PASSPORT_FRONT_MIDDLE,
                metadata.getDocumentVersion("P<", "NLD", "150101", "270501").getReadLocation());
        // No line exists for BEL, so the lookup returns null rather than a default.
        assertNull(metadata.getDocumentVersion("P<", "BEL", "800101", "300501"));
    }

    @Test
    public void edlLookupByVersion() throws IOException {
        MetadataDB metadata = db(DB);
        assertEquals(SupportType.UNSUPPORTED, metadata.getDocumentVersion("D1", "NLD", 2).getChipSupport());
        // Only version 2 is listed, so version 1 returns null.
        assertNull(metadata.getDocumentVersion("D1", "NLD", 1));
    }

    @Test(expected = IOException.class)
    public void malformedEntryIsRefused() throws IOException {
        // Four fields are too few for an ICAO line, so the constructor refuses the data.
        db("ICAO;P<;NLD;SUPPORTED\n");
    }
}
