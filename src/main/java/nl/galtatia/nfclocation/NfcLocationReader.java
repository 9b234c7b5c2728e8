package nl.galtatia.nfclocation;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.galtatia.docmetadata.ReadLocationInfo;
import nl.galtatia.docmetadata.SupportType;
import nl.galtatia.mrtd.model.NFCChipSupport;
import nl.galtatia.mrtd.model.ReadIDSession;
import nl.galtatia.mrtd.util.ErrorHandler;
import nl.galtatia.mrtd.util.SuccessHandler;
import nl.galtatia.nfcjmrtd.NfcReadLogger;

import org.jmrtd.lds.icao.ICAOCountry;

/**
 * An NFCLocationReader provides access to the <code>DocumentMetadata</code> server and a local database on the
 * device, queried by the document code, country and the dates of birth and expiry.
 * Document metadata found for chip support queries is passed on to the <code>readLogger</code> for logging.
 */
public class NfcLocationReader {
    private final static Logger logger = Logger.getLogger("nl.galtatia.nfclocation");

    private final LocalMetadataDb localDb;
    private final ServerMetadataQuery serverQuery;
    private final NfcReadLogger readLogger;

    /**
     * Create a local metadatabase using the file metadata.enc in the assets.
     * @param appContext application context (not checked)
     * @param session ReadIDSession used to get server data
     */
    public NfcLocationReader(final Context appContext, final ReadIDSession session) {
        // The field is final, so the result of the asset load is gathered in a local first; on an
        // IOException it stays null and every local query then returns null.
        LocalMetadataDb localDb = null;
        try {
            final InputStream inputStream = appContext.getAssets().open("metadata.enc", AssetManager.ACCESS_BUFFER);
            // Key index 1 is non-negative, so LocalMetadataDb decrypts the asset rather than
            // reading it as plain text.
            localDb = new LocalMetadataDb(inputStream, "4.80.0", 1);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Unable to open local database file", e);
        }
        this.localDb = localDb;
        this.serverQuery = new ServerMetadataQuery(session);
        this.readLogger = new NfcReadLogger(appContext, session);
    }

    /**
     * Create an NFC location reader that works with the given LocalMetadataDb.
     * @param localDb local metadata db
     * @param ctx application context
     * @param session ReadIDSession used to get server data
     */
    public NfcLocationReader(LocalMetadataDb localDb, final Context ctx, final ReadIDSession session) {
        // Both the server query and the logger are built from the same session, so server lookups
        // only happen when that session is also a MetadataRetriever.
        this(localDb, new ServerMetadataQuery(session), new NfcReadLogger(ctx, session));
    }

    /**
     * Package-private so the collaborators can be supplied directly; none of them is checked for
     * null.
     */
    NfcLocationReader(LocalMetadataDb localDb, ServerMetadataQuery serverQuery, NfcReadLogger readLogger) {
        this.localDb = localDb;
        this.serverQuery = serverQuery;
        this.readLogger = readLogger;
    }

    /**
     * Get the document NFC read location using the document info.
     * @param documentCode document code, a short type like P for passport or ID for identity card
     * @param countryCode issuing country, as a three letter alpha code (ICAO-standard)
     * @param dateOfBirth the holder's date of birth, as in the MRZ (yyMMdd)
     * @param dateOfExpiry the document's date of expiry, as in the MRZ (yyMMdd)
     * @param handler the handler gets the ReadLocation as parameter.
     */
    public void getReadLocation2(String documentCode, String countryCode, String dateOfBirth, String dateOfExpiry, final SuccessHandler<DocNFCLocation> handler) {
        // A null DocumentInfo2 from the lookup reaches the handler as a null location.
        getDocumentInfo(documentCode, countryCode, dateOfBirth, dateOfExpiry, new SuccessHandler<DocumentInfo2>() {
            @Override
            public void onSuccess(DocumentInfo2 docInfo) {
                handler.onSuccess(toReadLocation(docInfo));
            }
        });
    }

    /**
     * Check if the chip of the document is supported.
     * 
     * @param documentCode document code, a short type like P for passport
     * @param countryCode issuing country, as a three letter alpha code (ICAO-standard)
     * @param dateOfBirth the holder's date of birth, as in the MRZ (yyMMdd)
     * @param dateOfExpiry the document's date of expiry, as in the MRZ (yyMMdd)
     * @param handler the handler gets the chip support as parameter.
     */
    public void getChipSupport2(final String documentCode, final String countryCode, final String dateOfBirth, final String dateOfExpiry,
            final SuccessHandler<NFCChipSupport> handler) {
        getDocumentInfo(documentCode, countryCode, dateOfBirth, dateOfExpiry, new SuccessHandler<DocumentInfo2>() {
            @Override
            public void onSuccess(DocumentInfo2 docInfo) {
                // Library and document metadata are logged before the caller's handler runs, and
                // even when docInfo is null.
                readLogger.logLibrary(null, "4.80.0", "4.80.0");
                readLogger.logDocumentMetaData(docInfo);
                handler.onSuccess(toChipSupport(docInfo));
            }
        });
    }

    /**
     * Check if the EDL chip is supported for the given EDL type index.
     * 
     *
     * @param documentCode document code, a short type like P for passport
     * @param countryCode issuing country, as a three letter alpha code (ICAO-standard)
     * @param edlType the index of the EDL type
     * @param handler the handler gets the chip support as parameter.
     */
    public void getEdlChipSupport(final String documentCode, final String countryCode, final int edlType, final SuccessHandler<NFCChipSupport> handler) {
        getEdlDocumentInfo(documentCode, countryCode, edlType, new SuccessHandler<DocumentInfo2>() {
            @Override
            public void onSuccess(DocumentInfo2 docInfo) {
                readLogger.logLibrary(null, "4.80.0", "4.80.0");
                readLogger.logDocumentMetaData(docInfo);
                handler.onSuccess(toChipSupport(docInfo));
            }
        });
    }

    /**
     * Get a metadata object for an ICAO document that matches the given parameters. If the session
     * can query the server, the server is asked first and the local database is used when that fails;
     * otherwise only the local database is used.
     * @param documentCode document code, a short type like P for passport or ID for identity card
     * @param countryCode issuing country, as a three letter alpha code (ICAO-standard)
     * @param dateOfBirth the holder's date of birth, as in the MRZ (yyMMdd)
     * @param dateOfExpiry the document's date of expiry, as in the MRZ (yyMMdd)
     * @param handler the handler gets the Metadata object (or null) as parameter
     */
    public void getDocumentInfo(String documentCode, String countryCode, String dateOfBirth, String dateOfExpiry,
                                final SuccessHandler<DocumentInfo2> handler) {
        // Only a null document code short-circuits; a null country code is passed on as null to
        // the server and local queries.
        if (documentCode == null) {
            handler.onSuccess(null);
            return;
        }
        final String normalizedCode = normalizeDocumentCode(documentCode);
        final String normalizedCountry = normalizeIssuingCountry(countryCode);
        if (serverQuery.isQueryable()) {
            // The same handler receives the server result, so a server answer of null is not
            // retried against the local database; only an error triggers the fallback.
            serverQuery.queryIcaoDocumentInfo(normalizedCode, normalizedCountry, dateOfBirth, dateOfExpiry, handler, new ErrorHandler() {
                @Override
                public void onError(Throwable throwable) {
                    logger.log(Level.WARNING, "Failed to get ICAO document info from server, falling back to local DB", throwable);
                    // Runs on the error path of the server call, so the handler is called exactly
                    // once per query, either from the server or from the local database.
                    handler.onSuccess(queryLocalDb(dateOfBirth, dateOfExpiry, normalizedCode, normalizedCountry));
                }
            });
        } else {
            handler.onSuccess(queryLocalDb(dateOfBirth, dateOfExpiry, normalizedCode, normalizedCountry));
        }
    }

    /**
     * Get metadata information for an EDL document by its EDL type index. The server is asked first
     * when possible, with the local database as fallback.
     * 
     *
     * @param documentCode document code, either a short type like P for passport or the full 2 digit/character code for EDLs or ID cards
     * @param countryCode issuing country, as a three letter alpha code (ICAO-standard)
     * @param edlType the index of the EDL type
     * @param handler handler that gets the document metadata as a result
     */
    public void getEdlDocumentInfo(String documentCode, String countryCode, int edlType, final SuccessHandler<DocumentInfo2> handler) {
        if (documentCode == null) {
            handler.onSuccess(null);
            return;
        }
        final String normalizedCode = normalizeDocumentCode(documentCode);
        final String normalizedCountry = normalizeIssuingCountry(countryCode);
        // Same ordering as the ICAO lookup: server first when the session allows it, local
        // database only on error or when no server is available.
        if (serverQuery.isQueryable()) {
            serverQuery.queryEdlDocumentInfo(normalizedCode, normalizedCountry, edlType, handler, new ErrorHandler() {
                @Override
                public void onError(Throwable throwable) {
                    logger.log(Level.WARNING, "Failed to get EDL document info from server, falling back to local DB", throwable);
                    handler.onSuccess(queryLocalEdl(normalizedCode, normalizedCountry, edlType));
                }
            });
        } else {
            handler.onSuccess(queryLocalEdl(normalizedCode, normalizedCountry, edlType));
        }
    }


    /**
     * Null docInfo and a missing chip support value both map to null, not to UNKNOWN; UNKNOWN is
     * only for support values outside the three listed.
     */
    private NFCChipSupport toChipSupport(DocumentInfo2 docInfo) {
        if (docInfo == null) {
            return null;
        }
        // Assumes a non-null DocumentInfo2 always carries a version; a null version would throw
        // here.
        final SupportType support = docInfo.getVersion().getChipSupport();
        if (support == null) {
            return null;
        }
        switch (support) {
            case SUPPORTED: return NFCChipSupport.SUPPORTED;
            case NO_CHIP: return NFCChipSupport.NO_NFC_CHIP;
            case UNSUPPORTED: return NFCChipSupport.UNSUPPORTED;
            default:
                return NFCChipSupport.UNKNOWN;
        }
    }

    /**
     * Unlisted read locations map to null, so callers cannot tell an unknown location from a
     * missing record.
     */
    private DocNFCLocation toReadLocation(DocumentInfo2 docInfo) {
        if (docInfo == null) {
            return null;
        }
        final ReadLocationInfo location = docInfo.getVersion().getReadLocation();
        if (location == null) {
            return null;
        }
        switch (location) {
            case PASSPORT_FRONT_LOW: return DocNFCLocation.PASSPORT_FRONT_LOW;
            case PASSPORT_FRONT_MIDDLE: return DocNFCLocation.PASSPORT_FRONT_MIDDLE;
            case PASSPORT_INNER_BACK_MIDDLE: return DocNFCLocation.PASSPORT_INNER_BACK_MIDDLE;
            case ID_MIDDLE: return DocNFCLocation.ID_CARD;
            case DL_MIDDLE: return DocNFCLocation.EDL;
            default:
                return null;
        }
    }

    private DocumentInfo2 queryLocalDb(String dateOfBirth, String dateOfExpiry, String normalizedCode, String normalizedCountry) {
        if (localDb == null) {
            return null;
        }
        return localDb.findDocumentInfoDetailed(normalizedCode, normalizedCountry, dateOfBirth, dateOfExpiry);
    }

    private DocumentInfo2 queryLocalEdl(String normalizedCode, String normalizedCountry, int edlType) {
        if (localDb == null) {
            return null;
        }
        return localDb.findDocumentInfo(normalizedCode, normalizedCountry, edlType);
    }

    /**
     * Codes of the wrong length or unknown to ICAOCountry are still returned, upper-cased, after a
     * warning, so the query still runs with them.
     */
    private String normalizeIssuingCountry(String countryCode) {
        if (countryCode == null) {
            return null;
        }
        String normalizedCountry = countryCode.toUpperCase();
        if (normalizedCountry.length() != 3) {
            logger.log(Level.WARNING, "Invalid issuing country alpha 3 code length: " + countryCode);
        } else {
            try {
                final net.sf.scuba.data.Country icaoCountry = ICAOCountry.getInstance(normalizedCountry);
                // Replaces the input with the canonical alpha-3 code that ICAOCountry gives for
                // it.
                normalizedCountry = icaoCountry.toAlpha3Code();
            } catch (IllegalArgumentException e) {
                logger.log(Level.WARNING, "Unknown issuing country alpha 3 code: " + countryCode);
            }
        }
        return normalizedCountry;
    }

    /**
     * Callers must pass a non-null code. An invalid code is only logged and still returned
     * upper-cased, e.g. "p" becomes "P" and is used as is.
     */
    private String normalizeDocumentCode(String documentCode) {
        final String normalizedCode = documentCode.toUpperCase();

        // A valid code is two characters: a first letter from A, C, D, I, P or V, and a second
        // that is a digit, a capital letter or the filler '<', e.g. "P<" or "ID".
        if (normalizedCode.length() == 2 && normalizedCode.matches("^[ACDIPV][0-9A-Z<]")) {
            return normalizedCode;
        }

        logger.log(Level.WARNING, "Invalid document code: " + documentCode);
        return normalizedCode;
    }
}
