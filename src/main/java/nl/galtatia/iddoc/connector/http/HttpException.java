package nl.galtatia.iddoc.connector.http;

import java.io.IOException;

/**
 * A reply with a status code other than the accepted ones.
 */
public class HttpException extends IOException {
    private final int responseCode;

    public HttpException(int responseCode, String message) {
        // The code leads the message, e.g. "HTTP 404: Not Found", and is kept for getResponseCode.
        super("HTTP " + responseCode + ": " + message);
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
