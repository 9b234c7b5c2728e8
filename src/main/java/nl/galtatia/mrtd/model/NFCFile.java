package nl.galtatia.mrtd.model;

/**
 * A file read from the chip: its file identifier and raw content.
 */
public class NFCFile {
    private final short fid;
    private final byte[] content;

    public NFCFile(short fid, byte[] content) {
        this.fid = fid;
        // Stored as given, not copied, so later changes to the caller's array show in this file.
        this.content = content;
    }

    public short getFid() {
        return fid;
    }

    public byte[] getContent() {
        return content;
    }
}
