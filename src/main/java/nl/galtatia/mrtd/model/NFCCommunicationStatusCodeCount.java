package nl.galtatia.mrtd.model;

/**
 * How often a status word (four hex digits, e.g. "9000") came back in a row.
 */
public class NFCCommunicationStatusCodeCount {
    private final String statusCode;
    /**
     * Not final, so an entry can be counted up in place rather than replaced. setCount accepts any
     * int.
     */
    private int count;

    private NFCCommunicationStatusCodeCount(String statusCode, int count) {
        this.statusCode = statusCode;
        this.count = count;
    }

    public static NFCCommunicationStatusCodeCount of(String statusCode, int count) {
        return new NFCCommunicationStatusCodeCount(statusCode, count);
    }

    public String getStatusCode() {
        return statusCode;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
