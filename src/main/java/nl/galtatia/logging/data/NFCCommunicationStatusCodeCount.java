package nl.galtatia.logging.data;

/**
 * A status word (four hex digits) and how many times in a row it was seen.
 */
public class NFCCommunicationStatusCodeCount {
    private String statusCode;
    private int count;

    public static NFCCommunicationStatusCodeCount of(String statusCode, int count) {
        final NFCCommunicationStatusCodeCount result = new NFCCommunicationStatusCodeCount();
        result.statusCode = statusCode;
        result.count = count;
        return result;
    }

    public String getStatusCode() { return statusCode; }
    public int getCount() { return count; }
    /**
     * Mutable so that a repeat of the last status word bumps its count. For example, X, X, Y gives
     * (X,2), (Y,1).
     */
    public void setCount(int count) { this.count = count; }
}
