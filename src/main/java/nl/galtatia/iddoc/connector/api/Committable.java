package nl.galtatia.iddoc.connector.api;

import nl.galtatia.mrtd.util.ErrorHandler;

/**
 * A session that can be uploaded to the back-end once.
 */
public interface Committable {
    /**
     * SENDING lies between the two other states while the upload runs.
     */
    enum CommitStatus {UNCOMMITTED, SENDING, COMMITTED}

    void commit(CompletionHandler handler, ErrorHandler errorHandler);

    CommitStatus getCommitStatus();
}
