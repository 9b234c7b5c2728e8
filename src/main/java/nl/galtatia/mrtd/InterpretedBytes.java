package nl.galtatia.mrtd;

/**
 * Raw file bytes together with the object parsed from them (null when parsing failed or was not
 * done).
 */
public class InterpretedBytes<T> {
    private final byte[] rawBytes;
    /**
     * The raw bytes stay usable when this is null.
     */
    private final T interpretedObject;

    public InterpretedBytes(byte[] rawBytes, T interpretedObject) {
        this.rawBytes = rawBytes;
        this.interpretedObject = interpretedObject;
    }

    public byte[] getRawBytes() {
        return rawBytes;
    }

    public T getInterpretedObject() {
        return interpretedObject;
    }
}
