package nl.galtatia.iddoc.connector.http.response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * MIME part whose content is kept as raw bytes, read until the stream ends.
 */
public class BinaryResponsePart extends MimeResponsePart {
    
    private final byte[] content;
    
    /**
     * Creates a new MIME part.
     *
     * @param headers previously parsed headers
     * @param stream  input stream that contains the raw binary content
     * @throws java.io.IOException in case the input stream cannot be read
     */
    protected BinaryResponsePart(final Map<String, List<String>> headers, final InputStream stream) throws IOException {
        super(headers);

        // Read all the remaining content from the stream
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads in 10 KiB chunks. The part ends where the wrapping stream reports end of input,
        // not at any Content-Length.
        byte[] buffer = new byte[10 * 1024];
        int count;
        // The loop stops on a read of 0 as well as on -1, so a stream that returns 0 bytes ends
        // the content early.
        while ((count = stream.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
        content = out.toByteArray();
    }
    
    public byte[] getContent() {
        return content;
    }
}
