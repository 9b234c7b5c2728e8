package nl.galtatia.logging.data;

import nl.galtatia.logging.data.api.Metadata;

/**
 * Timings of the back-end calls made during the session.
 */
public class API {
    /**
     * Null until set. By default Gson leaves out null fields, so the block is then absent from the
     * JSON.
     */
    private Metadata metadata;

    public Metadata getMetadata() { return metadata; }
    public void setMetadata(Metadata metadata) { this.metadata = metadata; }
}
