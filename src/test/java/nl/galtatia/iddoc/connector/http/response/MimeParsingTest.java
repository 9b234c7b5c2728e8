package nl.galtatia.iddoc.connector.http.response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Parsing of the $batch reply and other bodies, as HttpRequest hands them to MimeResponsePart. */
@RunWith(RobolectricTestRunner.class)
public class MimeParsingTest {
    private static MimeResponsePart parse(String contentType, String body) throws Exception {
        // The Content-Type travels in a header map, the way HttpRequest passes response headers.
        final Map<String, List<String>> headers = Collections.singletonMap("Content-Type", Collections.singletonList(contentType));
        return MimeResponsePart.partWithContentTypeFromStream(headers,
                new ByteArrayInputStream(body.replace("\n", "\r\n").getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void batchReplyYieldsItsWrappedResponsesInOrder() throws Exception {
        final String json = "{\"sessionId\":\"s1\"}";
        // The JSON is ASCII, so its character count equals its byte count.
        final String inner = "HTTP/1.1 201 Created\nContent-Type: application/json\nContent-Length: " + json.length() + "\n\n" + json;
        // The boundary is quoted because '=' may not stand unquoted in a MIME parameter. The inner
        // response has four \n that each become \r\n, so its length on the wire is inner.length()
        // + 4.
        final MultipartMimeResponsePart batch = (MultipartMimeResponsePart) parse("multipart/mixed; boundary=\"b=1\"",
                "preamble\n"
                        // with a length the part ends after that many bytes, here of the CRLF form
                        + "--b=1\nContent-Type: application/http\nContent-Length: " + (inner.length() + 4) + "\n\n" + inner + "\n"
                        // without one it runs up to the next delimiter
                        + "--b=1\nContent-Type: application/http\n\nHTTP/1.1 404 Not Found\n\n\n"
                        + "--b=1\nContent-Type: text/plain\n\n7\n"
                        + "--b=1--\n");
        final List<MimeResponsePart> parts = batch.getContent();
        // The preamble is not a part; three parts remain.
        assertEquals(3, parts.size());
        final HttpResponsePart created = (HttpResponsePart) parts.get(0);
        assertEquals(201, created.getStatusCode());
        assertEquals("s1", ((JsonResponsePart) created.getContent()).getContent().getString("sessionId"));
        final HttpResponsePart missing = (HttpResponsePart) parts.get(1);
        assertEquals(404, missing.getStatusCode());
        assertEquals("Not Found", missing.getResponseMessage());
        // A wrapped response with no body has null content.
        assertNull(missing.getContent());
        // trim, because the line break before the next delimiter may remain in the text.
        assertEquals("7", ((TextResponsePart) parts.get(2)).getContent().trim());
    }

    @Test
    public void malformedBodiesAreRefused() {
        // no closing delimiter
        assertThrows(IllegalArgumentException.class, () -> parse("multipart/mixed; boundary=x", "--x\nContent-Type: text/plain\n\nhi\n"));
        // no boundary attribute
        assertThrows(IllegalArgumentException.class, () -> parse("multipart/mixed", "--x--\n"));
        // a wrapped response without a status line
        assertThrows(IllegalArgumentException.class, () -> parse("multipart/mixed; boundary=x",
                "--x\nContent-Type: application/http\n\n201 Created\n\n--x--\n"));
        // a type no part is made for
        assertThrows(IllegalArgumentException.class, () -> parse("image/gif", ""));
        // Malformed JSON fails as an IOException, not as an IllegalArgumentException.
        assertThrows(java.io.IOException.class, () -> parse("application/json", "{not json"));
    }

    @Test
    public void wsqImageIsDecodedLikeTheOtherImageTypes() throws Exception {
        final MimeResponsePart part = MimeResponsePart.partWithContentTypeFromStream(
                Collections.singletonMap("Content-Type", Collections.singletonList("image/x-wsq")),
                new ByteArrayInputStream(greyWsq(64, 48, 128)));
        final android.graphics.Bitmap image = ((BitmapResponsePart) part).getImage();
        assertEquals(64, image.getWidth());
        assertEquals(48, image.getHeight());
        // Opaque, with 0x80 = 128 in each channel: the grey value passed to greyWsq.
        assertEquals(0xFF808080, image.getPixel(63, 47));
    }

    /** A flat grey WSQ file: its quantization table codes no subband, so each pixel is the frame's shift. */
    private static byte[] greyWsq(int width, int height, int grey) throws Exception {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(0xFFA0); // SOI
        out.writeShort(0xFFA4); // DTT: 7 and 9 filter taps, all zero
        // Each segment length counts its own two bytes: 2 + 2 tap counts + 9 * 6 = 58.
        out.writeShort(58);
        out.write(new byte[]{7, 9});
        out.write(new byte[9 * 6]);
        out.writeShort(0xFFA5); // DQT: bin centre and 64 subbands, all zero
        // 2 + 3 + 64 * 6 = 389.
        out.writeShort(389);
        out.write(new byte[3 + 64 * 6]);
        out.writeShort(0xFFA6); // DHT: table 0 with one 1-bit code
        // 2 + 2 + 16 = 20.
        out.writeShort(20);
        out.write(new byte[]{0, 1});
        out.write(new byte[16]);
        out.writeShort(0xFFA2); // SOF: black, white, size, shift, scale, encoder, software
        // 2 + 2 + 2 + 2 + 1 + 2 + 1 + 2 + 3 = 17.
        out.writeShort(17);
        out.write(new byte[]{0, (byte) 255});
        out.writeShort(height);
        out.writeShort(width);
        out.writeByte(0);
        out.writeShort(grey);
        out.writeByte(0);
        out.writeShort(1);
        out.write(new byte[3]);
        out.writeShort(0xFFA3); // SOB with table 0, then no coded data
        // 2 + 1 = 3.
        out.writeShort(3);
        out.writeByte(0);
        out.writeShort(0xFFA1); // EOI
        return bytes.toByteArray();
    }
}
