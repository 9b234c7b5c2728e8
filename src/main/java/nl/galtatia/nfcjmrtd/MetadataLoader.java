package nl.galtatia.nfcjmrtd;

import android.content.Context;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

import nl.galtatia.docmetadata.MetadataDB;
import nl.galtatia.nfcjmrtd.utils.SessionCrypto;

/**
 * Class for loading encrypted document metadata from android assets.
 */
class MetadataLoader {

    private final Context context;

    /**
     * Construct a new MetadataLoader.
     * Uses {@link Context#getApplicationContext()}.
     *
     * @param ctx android context
     */
    MetadataLoader(Context ctx) {
        // The application context is kept so the loader does not hold on to an activity or other
        // short-lived context.
        this.context = ctx.getApplicationContext();
    }

    /**
     * Load the document metadata. Throws an exception if this fails for any reason.
     * @return the MetadataDB
     * @throws IOException error reading the metadata.enc asset.
     * @throws GeneralSecurityException error decrypting metadata.enc.
     */
    MetadataDB loadMetadata() throws IOException, GeneralSecurityException {
        // The asset is decrypted as it is streamed; a failure to open the asset or create the
        // cipher is thrown to the caller.
        return new MetadataDB(new CipherInputStream(
                context.getAssets().open("metadata.enc"),
                SessionCrypto.createCipher(Cipher.DECRYPT_MODE, "4.80.0", 1)
        ));
    }
}
