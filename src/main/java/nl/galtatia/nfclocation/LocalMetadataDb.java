/*
 * Answers document metadata questions from a MetadataDB loaded once from a stream, decrypted first
 * when a key index is given. Lookups by date of birth and expiry, or by integer index, return the
 * matching DocumentVersion. The result is either wrapped as client-sourced DocumentInfo2 or mapped
 * onto NFCChipSupport and DocNFCLocation values. The chip and location methods normalize the
 * document code and country first, while the findDocumentInfo methods pass their arguments
 * unchanged.
 */
package nl.galtatia.nfclocation;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

import nl.galtatia.docmetadata.DocumentVersion;
import nl.galtatia.docmetadata.MetadataDB;
import nl.galtatia.docmetadata.ReadLocationInfo;
import nl.galtatia.docmetadata.SupportType;
import nl.galtatia.mrtd.model.DocumentMetadata;
import nl.galtatia.mrtd.model.NFCChipSupport;
import nl.galtatia.nfcjmrtd.utils.SessionCrypto;

import org.jmrtd.lds.icao.ICAOCountry;

/**
 * A local database for document metadata.
 */
public class LocalMetadataDb {
    private final static Logger logger = Logger.getLogger("nl.galtatia.nfclocation");

    /**
     * Set once in the constructor; every query reads from it.
     */
    private final MetadataDB metadataDb;

    /**
     * Create a new instance of the local database.
     * @param inputStream input stream containing the encrypted file content
     * @param version version of the confidential file to get appropriate keys/content
     * @param keyIndex if non-negative, loads the file as encrypted file, otherwise loads it as plain file
     * @throws IOException in case of a problem loading the file
     */
    public LocalMetadataDb(InputStream inputStream, String version, int keyIndex) throws IOException {
        try {
            // A negative key index means the stream already holds plain content; zero or more
            // selects a decrypting key.
            if (keyIndex < 0) {
                metadataDb = new MetadataDB(inputStream);
            } else {
                final Cipher cipher = SessionCrypto.createCipher(Cipher.DECRYPT_MODE, version, keyIndex);
                // The CipherInputStream decrypts lazily while MetadataDB reads from it.
                final CipherInputStream decryptingStream = new CipherInputStream(inputStream, cipher);
                metadataDb = new MetadataDB(decryptingStream);
            }
        } catch (GeneralSecurityException e) {
            // Key or cipher setup errors reach callers as IOException, the only checked exception
            // this constructor declares.
            throw new IOException("Could not decrypt database", e);
        }
    }

    /**
     * Arguments go to the database as given, so callers must normalize code and country
     * themselves; a miss yields null.
     */
    public DocumentInfo2 findDocumentInfo(String documentCode, String issuingCountry, int documentVersion) {
        final DocumentVersion docVersion = metadataDb.getDocumentVersion(documentCode, issuingCountry, documentVersion);
        return wrapDocumentInfo(docVersion);
    }

    public DocumentInfo2 findDocumentInfoDetailed(
        String documentCode, String issuingCountry, String dateOfBirth, String dateOfExpiry) {
        final DocumentVersion docVersion = metadataDb.getDocumentVersion(documentCode, issuingCountry, dateOfBirth, dateOfExpiry);
        return wrapDocumentInfo(docVersion);
    }

    public NFCChipSupport getChipSupport(String documentCode, String countryCode, String dateOfBirth, String dateOfExpiry) {
        final String docCode = normalizeDocumentCode(documentCode);

        // Only a null code is rejected here; an invalid code was already logged and is still
        // looked up in uppercase.
        if (docCode == null) { return null; }
        final String country = normalizeIssuingCountry(countryCode);
        final DocumentVersion documentVersion = metadataDb.getDocumentVersion(docCode, country, dateOfBirth, dateOfExpiry);
        if(documentVersion == null) { return null; }
        
        final SupportType support = documentVersion.getChipSupport();
        if(support == null) { return null; }

        // Any SupportType beyond the three mapped ones becomes UNKNOWN, while a missing version or
        // support value gives null.
        switch (support) {
            case SUPPORTED: return NFCChipSupport.SUPPORTED;
            case NO_CHIP: return NFCChipSupport.NO_NFC_CHIP;
            case UNSUPPORTED: return NFCChipSupport.UNSUPPORTED;
            default:
                return NFCChipSupport.UNKNOWN;
        }
    }

    private DocumentInfo2 wrapDocumentInfo(DocumentVersion version) {
        if (version == null) {
            return null;
        }
        // Stamps the result as CLIENT-sourced with this database's creation time, so it can be
        // distinguished from SERVER results.
        return new DocumentInfo2(DocumentMetadata.Source.CLIENT, metadataDb.getCreationTimeStamp(), version);
    }

    /**
     * Check the chip support for a specific index.
     * @param documentCode document code
     * @param countryCode issuing country
     * @param index index of the document
     * 
     */
    public NFCChipSupport getChipSupportByIndex(String documentCode, String countryCode, int index) {
        final String docCode = normalizeDocumentCode(documentCode);

        if (docCode == null) { return null; }
        final String country = normalizeIssuingCountry(countryCode);
        // Same as getChipSupport except the version is picked by integer index instead of by
        // dates.
        final DocumentVersion documentVersion = metadataDb.getDocumentVersion(docCode, country, index);
        if(documentVersion == null) { return null; }

        final SupportType support = documentVersion.getChipSupport();
        if(support == null) { return null; }

        switch (support) {
            case SUPPORTED: return NFCChipSupport.SUPPORTED;
            case NO_CHIP: return NFCChipSupport.NO_NFC_CHIP;
            case UNSUPPORTED: return NFCChipSupport.UNSUPPORTED;
            default:
                return NFCChipSupport.UNKNOWN;
        }
    }

    public DocNFCLocation getReadLocation(String documentCode, String countryCode, String dateOfBirth, String dateOfExpiry) {
        final String docCode = normalizeDocumentCode(documentCode);

        if (docCode == null) { return null; }
        // matches() needs the whole string to match, so only two-character codes qualify: "ID"
        // returns ID_CARD at once and "D1" returns EDL, while "P<" or a one-letter "I" go on to
        // the database.
        if (docCode.matches("^[ACIV].")) { return DocNFCLocation.ID_CARD; }
        if (docCode.matches("^[D].")) { return DocNFCLocation.EDL; }

        // Using the database below
        if (metadataDb == null) { return null; }

        final String country = normalizeIssuingCountry(countryCode);
        final DocumentVersion documentVersion = metadataDb.getDocumentVersion(docCode, country, dateOfBirth, dateOfExpiry);
        if(documentVersion == null) { return null; }
        
        final ReadLocationInfo readLocation = documentVersion.getReadLocation();
        if(readLocation == null) { return null; }

        // Read locations without a DocNFCLocation counterpart give null, the same as no entry at
        // all.
        switch (readLocation) {
            case PASSPORT_FRONT_LOW: return DocNFCLocation.PASSPORT_FRONT_LOW;
            case PASSPORT_FRONT_MIDDLE: return DocNFCLocation.PASSPORT_FRONT_MIDDLE;
            case PASSPORT_INNER_BACK_MIDDLE: return DocNFCLocation.PASSPORT_INNER_BACK_MIDDLE;
            case DL_MIDDLE: return DocNFCLocation.EDL;
            case ID_MIDDLE: return DocNFCLocation.ID_CARD;
            default:
                return null;
        }
    }

    /**
     * Example: "nld" is uppercased to "NLD" and, being three characters, replaced by the alpha-3
     * code ICAOCountry returns for it; "nl" stays "NL" with a warning, and an unknown three-letter
     * code is kept uppercased.
     */
    private static String normalizeIssuingCountry(String countryCode) {
        if (countryCode == null) {
            return null;
        }

        String normalizedCountry = countryCode.toUpperCase();

        if (normalizedCountry.length() != 3) {
            logger.log(Level.WARNING, "Invalid issuing country alpha 3 code length: " + countryCode);
            return normalizedCountry;
        }
        try {
            final net.sf.scuba.data.Country icaoCountry = ICAOCountry.getInstance(normalizedCountry);
            normalizedCountry = icaoCountry.toAlpha3Code();
        } catch (IllegalArgumentException e) {
            logger.log(Level.WARNING, "Unknown issuing country alpha 3 code: " + countryCode);
        }
        return normalizedCountry;
    }

    /**
     * Validation only logs: any non-null input comes back uppercased, e.g. "p<" passes the check
     * and "passport" fails it, yet both are returned in uppercase.
     */
    private static String normalizeDocumentCode(String documentCode) {
        if (documentCode == null) {
            return null;
        }

        final String normalizedCode = documentCode.toUpperCase();
        if (normalizedCode.length() == 2
                && normalizedCode.matches("^[ACDIPV][0-9A-Z<]")) {
            return normalizedCode;
        }

        logger.log(Level.WARNING, "Invalid document code: " + documentCode);

        return normalizedCode;
    }
}
