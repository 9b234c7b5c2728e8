package nl.galtatia.nfclocation;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import nl.galtatia.docmetadata.DocumentVersion;
import nl.galtatia.docmetadata.MetadataDB;
import nl.galtatia.iddoc.connector.api.MetadataRetriever;
import nl.galtatia.mrtd.model.DocumentMetadata;
import nl.galtatia.mrtd.model.ReadIDSession;
import nl.galtatia.mrtd.util.ErrorHandler;
import nl.galtatia.mrtd.util.SuccessHandler;

/**
 * This class queries document metadata through the ReadIDSession in case the ReadIDSession is also
 * a {@link nl.galtatia.iddoc.connector.api.MetadataRetriever}.
 */
class ServerMetadataQuery {
    private final ReadIDSession session;

    public ServerMetadataQuery(ReadIDSession session) {
        this.session = session;
    }

    public boolean isQueryable() {
        return session instanceof MetadataRetriever;
    }

    /**
     * Perform a server query for a document version.
     * @param documentCode document code
     * @param countryCode issuing country
     * @param dateOfBirth the holder's date of birth, as in the MRZ (yyMMdd)
     * @param dateOfExpiry the document's date of expiry, as in the MRZ (yyMMdd)
     * @param handler handle the query success case
     * @param errorHandler handle the query error case
     */
    public void queryIcaoDocumentInfo(final String documentCode, final String countryCode,
                                      String dateOfBirth, String dateOfExpiry,
                                      final SuccessHandler<DocumentInfo2> handler, final ErrorHandler errorHandler) {
        // Guards the cast to MetadataRetriever; callers are expected to check isQueryable first.
        if (!isQueryable()) {
            throw new IllegalStateException("Only call getICAODocumentMetadata() when canQuery() returns true!");
        }
        ((MetadataRetriever) session).getICAODocumentInfo(documentCode, countryCode,
                dateOfBirth, dateOfExpiry, new SuccessHandler<byte[]>() {
                    @Override
                    public void onSuccess(byte[] docBytes) {
                        try {
                            // The server reply is a small MetadataDB of its own, so the same query
                            // is run again on it to pick out the matching version.
                            final MetadataDB metadataDb = new MetadataDB(new ByteArrayInputStream(docBytes));
                            final DocumentInfo2 info = toDocumentInfo(metadataDb, metadataDb.getDocumentVersion(documentCode, countryCode, dateOfBirth, dateOfExpiry));
                            handler.onSuccess(info);
                        } catch (IOException ex) {
                            // A reply that cannot be parsed is sent to the error handler, which
                            // lets the caller fall back to the local database.
                            errorHandler.onError(ex);
                        }
                    }
                }, errorHandler);
    }

    public void queryEdlDocumentInfo(final String documentCode, final String countryCode, final int documentVersion,
                                     final SuccessHandler<DocumentInfo2> handler, final ErrorHandler errorHandler) {
        if (!isQueryable()) {
            throw new IllegalStateException("Only call getEDLDocumentMetadata() when canQuery() returns true!");
        }
        ((MetadataRetriever) session).getEDLDocumentInfo(documentCode, countryCode, String.valueOf(documentVersion), new SuccessHandler<byte[]>() {
            @Override
            public void onSuccess(byte[] docBytes) {
                try {
                    final MetadataDB metadataDb = new MetadataDB(new ByteArrayInputStream(docBytes));
                    final DocumentInfo2 info = toDocumentInfo(metadataDb, metadataDb.getDocumentVersion(documentCode, countryCode, documentVersion));
                    handler.onSuccess(info);
                } catch (IOException ex) {
                    errorHandler.onError(ex);
                }
            }
        }, errorHandler);
    }

    private DocumentInfo2 toDocumentInfo(MetadataDB metadataDb, DocumentVersion version) {
        if (version == null) {
            return null;
        }

        // The timestamp is that of the server reply's database, and the source is SERVER.
        return new DocumentInfo2(DocumentMetadata.Source.SERVER, metadataDb.getCreationTimeStamp(), version);
    }
}
