package nl.galtatia.euedl.lds;

import java.io.IOException;
import java.io.InputStream;

/**
 * DG5 of an EU driving licence (tag 0x67): the image of the holder's signature or usual mark
 * (0x5F43).
 */
public class DG5File extends DrivingLicenseFile {
    private byte[] imageBytes;

    public DG5File(InputStream inputStream) throws IOException {
        super(inputStream);
        forEachElement((tag, value) -> {
            if (tag == 0x5F43) {
                // Kept as read; when 0x5F43 appears twice, the last image wins.
                imageBytes = value;
            }
        });
    }

    public byte[] getImageBytes() {
        return imageBytes;
    }

    /** {@code image/jpeg} or {@code image/jp2}, told from the image's first bytes; null otherwise. */
    public String getMimeType() {
        // The JPEG 2000 checks read four bytes, so shorter data gives null even when it starts
        // with a JPEG marker.
        if (imageBytes == null || imageBytes.length < 4) {
            return null;
        }
        // FF D8 is the JPEG start-of-image marker.
        if ((imageBytes[0] & 0xFF) == 0xFF && (imageBytes[1] & 0xFF) == 0xD8) {
            return "image/jpeg";
        }
        // A JP2 file starts with a 12-byte signature box; FF 4F starts a bare JPEG 2000
        // codestream.
        final boolean jp2Box = imageBytes[0] == 0 && imageBytes[1] == 0 && imageBytes[2] == 0 && imageBytes[3] == 0x0C;
        final boolean j2kCodestream = (imageBytes[0] & 0xFF) == 0xFF && (imageBytes[1] & 0xFF) == 0x4F;
        return jp2Box || j2kCodestream ? "image/jp2" : null;
    }
}
