/*
 * Stand-in for org.jnbis.WSQDecoder of JMRTD's JNBIS fork (its "wsq_imageio" module), which no
 * Maven repository serves. It hands the work to the WSQ decoder of JNBIS 2
 * (com.github.mhshams:jnbis, org.jnbis.internal.WsqDecoder).
 */
package org.jnbis;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jnbis.internal.WsqDecoder;

public class WSQDecoder {

    public static Bitmap decode(InputStream inputStream) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read = inputStream.read(buffer); read != -1; read = inputStream.read(buffer)) {
            bytes.write(buffer, 0, read);
        }
        org.jnbis.api.model.Bitmap bitmap = new WsqDecoder().decode(bytes.toByteArray());
        return new Bitmap(bitmap.getPixels(), bitmap.getWidth(), bitmap.getHeight());
    }
}
