package nl.galtatia.nfclocation;

import nl.galtatia.docmetadata.DocumentVersion;
import nl.galtatia.mrtd.model.DocumentMetadata;

/**
 * Document metadata together with its source and the creation timestamp of the database it came from.
 */
public class DocumentInfo2 {

    /**
     * Comes from either the local asset or a server reply, as marked by source.
     */
    private final DocumentVersion version;
    private final DocumentMetadata.Source source;
    /**
     * Creation timestamp of the MetadataDB that held this version, not the time of the lookup.
     */
    private final long timestamp;

    public DocumentInfo2(DocumentMetadata.Source source, long timestamp, DocumentVersion version) {
        this.source = source;
        this.timestamp = timestamp;
        
        this.version = version;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public DocumentVersion getVersion() {
        return version;
    }

    public DocumentMetadata.Source getSource() {
        return source;
    }
}
