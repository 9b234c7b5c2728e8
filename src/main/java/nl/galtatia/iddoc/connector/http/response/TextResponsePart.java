package nl.galtatia.iddoc.connector.http.response;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;

/**
 * MIME part whose content is the full text of the stream.
 */
public class TextResponsePart extends MimeResponsePart {

    private final String content;

    /**
     * Creates a new MIME part.
     *
     * @param headers previously parsed headers
     * @param stream  input stream that contains the text content
     * @throws java.io.IOException in case the input stream cannot be read
     */
    protected TextResponsePart(final Map<String, List<String>> headers, final InputStream stream) throws IOException {
        super(headers);

        final BufferedReader r =
                new BufferedReader(new InputStreamReader(stream));
        final StringBuilder total = new StringBuilder();
        String line;
        while ((line = r.readLine()) != null) {
            // Line separators are dropped, so "a\nb" is stored as "ab".
            total.append(line);
        }
        content = total.toString();
    }

    public String getContent() {
        return content;
    }

}
