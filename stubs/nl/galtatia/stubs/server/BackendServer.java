/*
 * Stand-in for the SDK's back end: the document-verification server behind the connector's base
 * URL (MRTDConnectorConfiguration) and the logging acceptor LogPoster posts to. It runs on
 * localhost over HTTPS with a self-signed certificate made at start, and answers every call the
 * client code makes, computing each answer from what it was given and what was uploaded.
 *
 * It is a small HTTP/1.1 server on an SSLServerSocket rather than com.sun.net.httpserver: that
 * server rewrites every response header name to "Content-type" style, while the client looks up
 * "Content-Type" and "X-Galtatia-Date" case-sensitively in the JDK's header map.
 *
 * Verdict rule (the client does not show how the real back end decides, so this one is chosen):
 * a committed session is "authentic" when HT, DS and CS are PRESENT_SUCCEEDED, and "genuine" when
 * it is authentic and neither AA nor EACCA is PRESENT_FAILED.
 * - verifyToken: no token (empty) until the session is committed, so the client keeps polling;
 *   then one token per session, riskProfile LOW when genuine, else HIGH.
 * - validateVerifyToken: checked at once; each call uses one attempt; passed when genuine, a face
 *   image was on the chip (frameAvailable) and an attempt was left; reason names what failed.
 * - verifyOnfido: before the commit check and report are "in_progress" with no result; after it
 *   both are "complete", the report "clear" when authentic, the check "clear" when genuine,
 *   otherwise "consider".
 * - verifyVeriff: "submitted"/"pending" before the commit; after it "approved"/"success" when
 *   genuine, otherwise "declined"/"fail".
 * It also stands in for the enterprise back end of the customer journey: its journey calls live
 * under idscanenterprisesvc/journey/ with state per journey, and it serves the calls above under
 * ENTERPRISE_NFC_PATH too, as the enterprise does for the NFC step of a journey.
 */
package nl.galtatia.stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.jmrtd.lds.icao.MRZInfo;
import org.jmrtd.protocol.SecureMessagingWrapper;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.x500.X500Principal;

public class BackendServer implements AutoCloseable {
    /** What the server is started with. Table keys are compared ignoring case. */
    public static class Config {
        public int port = 0;
        /** Accepted credentials; a request must carry one of those set, else 401. */
        public String accessKey;
        public String oauthToken;
        public String basicUser;
        public String basicPassword;
        public String readyToken;
        /** Trust anchors for the CS check; none makes CS PRESENT_NOT_CHECKED. */
        public List<X509Certificate> cscaCertificates = new ArrayList<>();
        /** "manufacturer;model" to DeviceNFCLocation index. */
        public Map<String, Integer> deviceNfcLocations = new HashMap<>();
        /** "documentCode;issuingCountry" to MetadataDB bytes. */
        public Map<String, byte[]> icaoMetadata = new HashMap<>();
        /** "documentCode;issuingCountry;edlVersion" to MetadataDB bytes. */
        public Map<String, byte[]> edlMetadata = new HashMap<>();
        /** The getConfig() document (version 4). */
        public String sessionType = "STANDARD";
        public List<String> icaoDgsFilter;
        public boolean vizCommit = true;
        public boolean ocrCommit = true;
        public boolean analyticsPostingEnabled = true;
        public long sessionTtlMillis = 10 * 60 * 1000L;
        public int verifyAttempts = 3;
    }

    /** One call as received; header names are compared ignoring case. */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> headers;
        public final byte[] body;

        Request(String method, String path, Map<String, String> headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
        }

        public JsonElement json() {
            return JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
        }
    }

    public static class Response {
        final int status;
        final String contentType;
        final byte[] body;

        public Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Response json(JsonElement json) {
            return new Response(200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Response error(int status, String message) {
            return new Response(status, "text/plain", message.getBytes(StandardCharsets.UTF_8));
        }
    }

    public interface Handler {
        Response handle(Request request, Matcher match) throws Exception;
    }

    /** Per challenge: the AA challenge, the session token, and what the commit produced. */
    static class Session {
        final String id = UUID.randomUUID().toString();
        final byte[] challenge = random(8);
        final String token = Base64.getUrlEncoder().withoutPadding().encodeToString(random(32));
        final long created = System.currentTimeMillis();
        final long expiry;
        boolean committed;
        JsonObject result;
        SecureMessagingWrapper caWrapper;
        String verifyToken;
        int attemptsLeft;

        Session(long ttl, int attempts) {
            expiry = created + ttl;
            attemptsLeft = attempts;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final char[] KEY_PASSWORD = "stub".toCharArray();
    private static final String[] SESSION_ECHO = {"sessionId", "instanceId", "clientId", "deviceId", "opaqueId", "customerApplicationReference"};
    private static final String[] VIZ_IMAGES = {"vizFront", "vizBack", "vizCustom"};
    private static final String ENTERPRISE_NFC_PATH = "idscanenterprisesvc/odata/v1/ODataServlet/";

    private final Config config;
    private final List<Object[]> routes = new CopyOnWriteArrayList<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, Session> sessionsByToken = new ConcurrentHashMap<>();
    private final Map<String, Response> images = new ConcurrentHashMap<>();
    private final List<JsonObject> analyticsEvents = new CopyOnWriteArrayList<>();
    private final List<JsonObject> logMessages = new CopyOnWriteArrayList<>();
    private final Map<String, JsonObject> journeys = new ConcurrentHashMap<>();
    private final Map<String, Integer> deviceNfcLocations = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, byte[]> metadata = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        final Thread thread = new Thread(r, "backend-stub");
        thread.setDaemon(true);
        return thread;
    });
    private X509Certificate certificate;
    private ServerSocket serverSocket;

    public BackendServer(Config config) {
        this.config = config;
        deviceNfcLocations.putAll(config.deviceNfcLocations);
        config.icaoMetadata.forEach((key, value) -> metadata.put("icao;" + key, value));
        config.edlMetadata.forEach((key, value) -> metadata.put("edl;" + key, value));
        route("GET", "getConfig\\(\\)", true, (rq, m) -> config());
        route("GET", "getChallenges\\(number=(\\d+)\\)", true, (rq, m) -> challenges(Integer.parseInt(m.group(1))));
        route("POST", "getBlindedCAParameters", true, (rq, m) -> caParameters(rq.json().getAsJsonObject()));
        route("POST", "\\$batch", true, (rq, m) -> batch(rq));
        route("GET", "Sessions\\('[^']*'\\)/.+", true, (rq, m) -> images.getOrDefault(rq.path, Response.error(404, "No such image")));
        route("POST", "verifyToken", true, (rq, m) -> verifyToken(rq.json().getAsJsonObject()));
        route("POST", "validateVerifyToken", true, (rq, m) -> validateVerifyToken(rq.json().getAsJsonObject()));
        route("GET", "verifyOnfido/(.+)", true, (rq, m) -> onfido(sessions.get(m.group(1))));
        route("GET", "verifyVeriff/(.+)", true, (rq, m) -> veriff(sessions.get(m.group(1))));
        route("POST", "metadata/device/nfclocation", true, (rq, m) -> nfcLocation(rq));
        route("POST", "metadata/document/(icao|edl)/information", true, (rq, m) -> documentInfo(rq, m.group(1)));
        route("POST", "analytics/events", true, (rq, m) -> analytics(rq));
        route("POST", "logs", false, (rq, m) -> {
            logMessages.add(rq.json().getAsJsonObject());
            return Response.json(new JsonObject());
        });
        route("POST", "idscanenterprisesvc/journey/([^/]+)/skipNfc", true, (rq, m) -> skipNfc(m.group(1), rq.json().getAsJsonObject()));
    }

    /**
     * Adds a call; pathRegex is matched against the whole path below the base URL. Later calls
     * (e.g. enterprise ones under their own base path) are added the same way.
     */
    public void route(String method, String pathRegex, boolean authenticated, Handler handler) {
        routes.add(new Object[]{method, Pattern.compile(pathRegex), authenticated, handler});
    }

    /** Makes the certificate, opens the port and returns the base URL for the connector. */
    public URL start() throws Exception {
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        final KeyPair keyPair = generator.generateKeyPair();
        final X509V3CertificateGenerator builder = new X509V3CertificateGenerator();
        final X500Principal name = new X500Principal("CN=localhost");
        builder.setSerialNumber(new BigInteger(64, RANDOM));
        builder.setIssuerDN(name);
        builder.setSubjectDN(name);
        builder.setNotBefore(new Date(System.currentTimeMillis() - 60000L));
        builder.setNotAfter(new Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000));
        builder.setPublicKey(keyPair.getPublic());
        builder.setSignatureAlgorithm("SHA256withECDSA");
        builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[]{
                new GeneralName(GeneralName.dNSName, "localhost"), new GeneralName(GeneralName.iPAddress, "127.0.0.1")}));
        certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(builder.generate(keyPair.getPrivate()).getEncoded()));

        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("server", keyPair.getPrivate(), KEY_PASSWORD, new Certificate[]{certificate});
        final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEY_PASSWORD);
        final SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        serverSocket = context.getServerSocketFactory().createServerSocket(config.port, 50, InetAddress.getLoopbackAddress());
        workers.execute(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    final Socket socket = serverSocket.accept();
                    try {
                        workers.execute(() -> serve(socket));
                    } catch (RejectedExecutionException e) {
                        socket.close(); // accepted while closing: drop it rather than leave the client waiting
                    }
                } catch (IOException e) {
                    // closed by close()
                }
            }
        });
        return getBaseUrl();
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
        workers.shutdownNow();
    }

    public URL getBaseUrl() throws IOException {
        return new URL("https://localhost:" + serverSocket.getLocalPort() + "/");
    }

    /** For LoggerConfiguration.setUrl. */
    public String getLogUrl() throws IOException {
        return getBaseUrl() + "logs";
    }

    /** For HttpRequest.setupPinning(String). */
    public String getCertificatePem() throws Exception {
        return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(certificate.getEncoded())
                + "\n-----END CERTIFICATE-----\n";
    }

    /** A client context that trusts only this server, e.g. for HttpsURLConnection.setDefaultSSLSocketFactory. */
    public SSLContext clientSslContext() throws Exception {
        final KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("server", certificate);
        final TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trustStore);
        final SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        return context;
    }

    /** The events posted to analytics/events, in arrival order. */
    public List<JsonObject> getAnalyticsEvents() {
        return Collections.unmodifiableList(analyticsEvents);
    }

    /** The LogMessages posted to the log URL, in arrival order. */
    public List<JsonObject> getLogMessages() {
        return Collections.unmodifiableList(logMessages);
    }

    /** The session JSON returned by the commit, or null while the session is not committed. */
    public JsonObject getCommittedSession(String sessionId) {
        final Session session = sessions.get(sessionId);
        return session == null ? null : session.result;
    }

    /** An enterprise journey's state ("nfc": "skipped", "nfcSkipMessage"), or null before any call for it. */
    public JsonObject getJourney(String journeyId) {
        return journeys.get(journeyId);
    }

    // ---- HTTP ----

    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(30000);
            final InputStream in = new BufferedInputStream(s.getInputStream());
            final String requestLine = readLine(in);
            if (requestLine == null) {
                return;
            }
            final String[] parts = requestLine.split(" ");
            final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                final int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
            // The body is read by Content-Length alone, so a chunked request body, which an
            // HTTP/1.1 server has to accept, is read here as empty and left unread on the socket.
            final byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("Content-Length", "0")));
            // URLDecoder follows form encoding, so a '+' in the path becomes a space here, whereas
            // in a URL path a '+' stands for itself. A query string is not split off either, so it
            // stays part of the path that the route patterns must match.
            final String path = URLDecoder.decode(parts[1].substring(1), "UTF-8").replaceFirst("^" + Pattern.quote(ENTERPRISE_NFC_PATH), "");
            final Response response = dispatch(new Request(parts[0], path, headers, body));
            final OutputStream out = s.getOutputStream();
            out.write(("HTTP/1.1 " + response.status + " " + reason(response.status) + "\r\n"
                    + "Content-Type: " + response.contentType + "\r\n"
                    + "Content-Length: " + response.body.length + "\r\n"
                    + "X-Galtatia-Date: " + date(System.currentTimeMillis()) + "\r\n"
                    + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(response.body);
            out.flush();
        } catch (Exception e) {
            // connection dropped or handshake refused: nothing to answer
        }
    }

    private Response dispatch(Request request) {
        for (Object[] route : routes) {
            final Matcher match = ((Pattern) route[1]).matcher(request.path);
            if (!route[0].equals(request.method) || !match.matches()) {
                continue;
            }
            if ((Boolean) route[2] && !authorized(request.headers)) {
                return Response.error(401, "Unauthorized");
            }
            try {
                return ((Handler) route[3]).handle(request, match);
            } catch (RuntimeException e) {
                return Response.error(400, "Bad request: " + e);
            } catch (Exception e) {
                return Response.error(500, e.toString());
            }
        }
        return Response.error(404, "No such call: " + request.method + " " + request.path);
    }

    private boolean authorized(Map<String, String> headers) {
        final String authorization = headers.get("Authorization");
        return config.accessKey != null && config.accessKey.equals(headers.get("X-Galtatia-Authorization"))
                || config.readyToken != null && config.readyToken.equals(headers.get("Galtatia-SaaS-Authorization"))
                || config.oauthToken != null && ("Bearer " + config.oauthToken).equals(authorization)
                || config.basicUser != null && ("Basic " + Base64.getEncoder().encodeToString(
                        (config.basicUser + ":" + config.basicPassword).getBytes(StandardCharsets.UTF_8))).equals(authorization);
    }

    /** The session whose token the X-Galtatia-Session-Authorization bearer carries, if still valid. */
    private Session bearer(Request request) {
        final String value = request.headers.getOrDefault("X-Galtatia-Session-Authorization", "");
        final Session session = value.startsWith("Bearer ") ? sessionsByToken.get(value.substring(7)) : null;
        return session != null && System.currentTimeMillis() < session.expiry ? session : null;
    }

    // ---- calls ----

    private Response config() {
        final JsonObject inner = new JsonObject();
        inner.addProperty("application_session_type", config.sessionType);
        inner.addProperty("dgs_filter_enabled", config.icaoDgsFilter != null);
        if (config.icaoDgsFilter != null) {
            inner.add("icao_dgs_filter", new Gson().toJsonTree(config.icaoDgsFilter));
        }
        inner.add("viz", flag("commit", config.vizCommit));
        inner.add("ocr", flag("commit", config.ocrCommit));
        inner.addProperty("analytics_posting_enabled", config.analyticsPostingEnabled);
        final JsonObject json = new JsonObject();
        json.addProperty("version", 4);
        json.add("config", inner);
        return Response.json(json);
    }

    private Response challenges(int number) {
        final JsonArray value = new JsonArray();
        for (int i = 0; i < number; i++) {
            final Session session = new Session(config.sessionTtlMillis, config.verifyAttempts);
            sessions.put(session.id, session);
            sessionsByToken.put(session.token, session);
            final JsonObject item = new JsonObject();
            item.addProperty("challenge", Base64.getEncoder().encodeToString(session.challenge));
            item.addProperty("expiryTime", session.expiry);
            item.addProperty("sessionId", session.id);
            item.addProperty("jwtToken", session.token);
            value.add(item);
        }
        final JsonObject json = new JsonObject();
        json.add("value", value);
        return Response.json(json);
    }

    private Response caParameters(JsonObject body) throws Exception {
        final Session session = sessions.get(body.get("sessionID").getAsString());
        if (session == null || session.committed) {
            return Response.error(session == null ? 404 : 409, "No open session");
        }
        final JsonObject json = new JsonObject();
        session.caWrapper = ChipVerifier.caParameters(decode(body.get("dg14").getAsString()), json);
        return Response.json(json);
    }

    /** The commit: a multipart/mixed $batch of POST newSession and PUT image parts. */
    private Response batch(Request request) throws Exception {
        final Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(request.headers.getOrDefault("Content-Type", ""));
        if (!boundary.find()) {
            return Response.error(400, "Not a multipart body");
        }
        JsonObject upload = null;
        final Map<String, byte[]> puts = new HashMap<>();
        final List<String> order = new ArrayList<>();
        for (byte[][] part : multipart(request.body, boundary.group(1))) {
            final byte[][] http = splitHead(part[1]);
            final String[] line = new String(http[0], StandardCharsets.UTF_8).split("\r\n")[0].split(" ");
            if ("POST".equals(line[0]) && "newSession".equals(line[1])) {
                upload = JsonParser.parseString(new String(http[1], StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("session");
            } else if ("PUT".equals(line[0])) {
                puts.put(line[1], http[1]);
            } else {
                return Response.error(400, "Unexpected batch part: " + line[0] + " " + line[1]);
            }
            order.add(line[1]);
        }
        final Session session = upload == null ? null : sessions.get(string(upload, "sessionId"));
        int status = session == null ? 404 : 201;
        if (session != null) {
            synchronized (session) {
                status = session.committed ? 409 : System.currentTimeMillis() >= session.expiry ? 410 : 201;
                session.committed = status == 201;
            }
        }

        final String own = status == 201 ? "Sessions('" + session.id + "')/" : null;
        if (own != null) {
            puts.forEach((path, image) -> {
                if (path.startsWith(own)) {
                    images.put(path, new Response(200, mimeType(image), image));
                }
            });
            session.result = commit(session, upload);
        }

        final String delimiter = UUID.randomUUID().toString();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String path : order) {
            final boolean isPut = puts.containsKey(path);
            final boolean stored = isPut && own != null && path.startsWith(own);
            final byte[] inner;
            if (!isPut && own != null) {
                final byte[] json = session.result.toString().getBytes(StandardCharsets.UTF_8);
                inner = concat(("HTTP/1.1 201 Created\r\nContent-Type: application/json\r\nContent-Length: " + json.length
                        + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1), json);
            } else {
                // Errors carry no body: the client would read a JSON error body as a session.
                final int code = isPut ? (stored ? 204 : 404) : status;
                inner = ("HTTP/1.1 " + code + " " + reason(code) + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1);
            }
            out.write(("--" + delimiter + "\r\nContent-Type: application/http\r\nContent-Length: " + inner.length
                    + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(inner);
            out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
        }
        out.write(("--" + delimiter + "--\r\n").getBytes(StandardCharsets.ISO_8859_1));
        return new Response(200, "multipart/mixed; boundary=" + delimiter, out.toByteArray());
    }

    /** Checks the uploaded read and builds the committed session. Runs after the PUT images are stored. */
    private JsonObject commit(Session session, JsonObject upload) throws Exception {
        final JsonObject nfc = upload.has("nfcSession") ? upload.getAsJsonObject("nfcSession") : new JsonObject();
        final Map<Integer, byte[]> files = new TreeMap<>();
        if (nfc.has("data")) {
            for (JsonElement file : nfc.getAsJsonArray("data")) {
                files.put(file.getAsJsonObject().get("fid").getAsInt(), decode(file.getAsJsonObject().get("data").getAsString()));
            }
        }
        final String prefix = "Sessions('" + session.id + "')/";
        final JsonObject json = new JsonObject();
        for (String key : SESSION_ECHO) {
            json.add(key, upload.has(key) ? upload.get(key) : JsonNull.INSTANCE);
        }
        json.addProperty("sessionType", config.sessionType);
        json.addProperty("dgsFilterEnabled", config.icaoDgsFilter != null);
        if (config.icaoDgsFilter != null) {
            json.add("icaoDgsFilter", new Gson().toJsonTree(config.icaoDgsFilter));
        }
        json.addProperty("creationDate", date(session.created));
        json.addProperty("expiryDate", date(session.expiry));

        MRZInfo mrz = null;
        try {
            final JsonObject content = ChipVerifier.documentContent(files, prefix + "documentContent/", images);
            if (content != null) {
                json.add("documentContent", content);
            }
            mrz = ChipVerifier.mrzInfo(files);
        } catch (Exception e) {
            // unreadable data groups give no content; the HT verdict tells the client why
        }
        final JsonObject ocr = upload.has("ocrSession") ? upload.getAsJsonObject("ocrSession") : new JsonObject();
        if (mrz == null && string(ocr, "mrz") != null) {
            try {
                mrz = new MRZInfo(string(ocr, "mrz"));
            } catch (RuntimeException e) {
                // OCR text that is no MRZ adds nothing
            }
        }
        if (mrz != null) {
            json.add("consolidatedIdentityData", ChipVerifier.identity(mrz));
        }

        final JsonObject viz = new JsonObject();
        putImage(viz, "frontImage", prefix + "vizSession/frontImage/image");
        putImage(viz, "backImage", prefix + "vizSession/backImage/image");
        if (viz.size() > 0) {
            json.add("vizSession", viz);
        }
        putImage(ocr, "mrzImage", prefix + "ocrSession/mrzImage/image");
        if (ocr.size() > 0) {
            json.add("ocrSession", ocr);
        }
        final JsonObject uploadedViz = upload.has("vizImages") ? upload.getAsJsonObject("vizImages") : new JsonObject();
        final JsonObject vizImages = new JsonObject();
        for (String key : VIZ_IMAGES) {
            final JsonObject image = new JsonObject();
            final JsonObject uploaded = uploadedViz.has(key) ? uploadedViz.getAsJsonObject(key) : new JsonObject();
            for (String field : new String[]{"description", "captureMode"}) {
                if (uploaded.has(field)) {
                    image.add(field, uploaded.get(field));
                }
            }
            putImage(image, "image", prefix + "vizImages/" + key + "/image/image");
            if (image.size() > 0) {
                vizImages.add(key, image);
            }
        }
        if (vizImages.size() > 0) {
            json.add("vizImages", vizImages);
        }

        final JsonObject nfcResult = new JsonObject();
        final String documentType = nfc.has("documentType") ? nfc.get("documentType").getAsString()
                : files.containsKey(0x0101) ? "ICAO_MRTD" : files.containsKey(0x0001) ? "EU_EDL" : null;
        if (documentType != null) {
            nfcResult.addProperty("documentType", documentType);
        }
        nfcResult.add("verificationStatus", ChipVerifier.verify(files,
                nfc.has("verificationStatus") ? nfc.getAsJsonObject("verificationStatus") : new JsonObject(),
                session.challenge, session.caWrapper, config.cscaCertificates));
        json.add("nfcSession", nfcResult);
        for (String key : new String[]{"app", "chip", "deviceInfo", "lib"}) {
            if (upload.has(key)) {
                json.add(key, upload.get(key));
            }
        }
        return json;
    }

    /** Adds {width, height, mimeType} of the stored image at path, if there is one. */
    private void putImage(JsonObject target, String key, String path) throws IOException {
        final Response image = images.get(path);
        if (image == null) {
            return;
        }
        final BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(image.body));
        final JsonObject info = new JsonObject();
        info.addProperty("width", decoded == null ? 0 : decoded.getWidth());
        info.addProperty("height", decoded == null ? 0 : decoded.getHeight());
        info.addProperty("mimeType", image.contentType);
        target.add(key, info);
    }

    private Response verifyToken(JsonObject body) {
        final Session session = sessions.get(body.get("sessionID").getAsString());
        if (session == null) {
            return Response.error(404, "Unknown session");
        }
        final JsonObject json = new JsonObject();
        synchronized (session) {
            if (session.result != null) {
                if (session.verifyToken == null) {
                    session.verifyToken = UUID.randomUUID().toString();
                }
                json.addProperty("verifyToken", session.verifyToken);
                json.addProperty("riskProfile", genuine(session) ? "LOW" : "HIGH");
                json.addProperty("attemptsLeft", session.attemptsLeft);
            }
        }
        return Response.json(json);
    }

    private Response validateVerifyToken(JsonObject body) {
        final Session session = sessions.get(body.get("sessionID").getAsString());
        if (session == null) {
            return Response.error(404, "Unknown session");
        }
        synchronized (session) {
            if (session.verifyToken == null || !session.verifyToken.equals(body.get("verifyToken").getAsString())) {
                return Response.error(403, "Unknown verify token");
            }
            final JsonArray faces = session.result.has("documentContent")
                    ? session.result.getAsJsonObject("documentContent").getAsJsonArray("faceImages") : new JsonArray();
            final boolean attempt = session.attemptsLeft > 0;
            session.attemptsLeft = Math.max(0, session.attemptsLeft - 1);
            final String reason = !attempt ? "no attempts left" : faces.size() == 0 ? "no face image on the chip"
                    : !authentic(session) ? "chip data not authentic" : !genuine(session) ? "chip not genuine" : "";
            final JsonObject json = new JsonObject();
            json.addProperty("checked", true);
            json.addProperty("verifyToken", session.verifyToken);
            json.addProperty("attemptsLeft", session.attemptsLeft);
            json.addProperty("frameAvailable", faces.size() > 0);
            json.addProperty("passed", reason.isEmpty());
            json.addProperty("reason", reason);
            return Response.json(json);
        }
    }

    private Response onfido(Session session) {
        if (session == null) {
            return Response.error(404, "Unknown session");
        }
        final JsonObject check = new JsonObject();
        final JsonObject report = new JsonObject();
        final boolean done = session.result != null;
        check.addProperty("status", done ? "complete" : "in_progress");
        check.addProperty("result", !done ? null : genuine(session) ? "clear" : "consider");
        report.addProperty("status", done ? "complete" : "in_progress");
        report.addProperty("result", !done ? null : authentic(session) ? "clear" : "consider");
        final JsonObject json = new JsonObject();
        json.add("check", check);
        json.add("report", report);
        return Response.json(json);
    }

    private Response veriff(Session session) {
        if (session == null) {
            return Response.error(404, "Unknown session");
        }
        final boolean done = session.result != null;
        final JsonObject json = new JsonObject();
        json.addProperty("decisionStatus", !done ? "submitted" : genuine(session) ? "approved" : "declined");
        json.addProperty("decisionVerificationStatus", !done ? "pending" : genuine(session) ? "success" : "fail");
        return Response.json(json);
    }

    private Response nfcLocation(Request request) {
        if (bearer(request) == null) {
            return Response.error(401, "Unauthorized session");
        }
        final JsonObject body = request.json().getAsJsonObject();
        final Integer index = deviceNfcLocations.get(string(body, "manufacturer") + ";" + string(body, "deviceModel"));
        return index == null ? Response.error(404, "Unknown device")
                : new Response(200, "text/plain", String.valueOf(index).getBytes(StandardCharsets.UTF_8));
    }

    /** ICAO rows are found by code and country (the client picks the version from the rows); eDL rows also by version. */
    private Response documentInfo(Request request, String kind) {
        if (bearer(request) == null) {
            return Response.error(401, "Unauthorized session");
        }
        final JsonObject body = request.json().getAsJsonObject();
        String key = kind + ";" + string(body, "documentCode") + ";" + string(body, "issuingCountry");
        if ("edl".equals(kind)) {
            key += ";" + string(body, "edlVersion");
        }
        final byte[] blob = metadata.get(key);
        return blob == null ? Response.error(404, "Unknown document") : new Response(200, "application/octet-stream", blob);
    }

    private Response analytics(Request request) {
        if (bearer(request) == null) {
            return Response.error(401, "Unauthorized session");
        }
        for (JsonElement event : request.json().getAsJsonArray()) {
            analyticsEvents.add(event.getAsJsonObject());
        }
        return Response.json(new JsonObject());
    }

    /** Enterprise: the journey goes on without its NFC step, which can be settled once. */
    private Response skipNfc(String journeyId, JsonObject body) {
        final JsonObject journey = journeys.computeIfAbsent(journeyId, id -> new JsonObject());
        synchronized (journey) {
            if (journey.has("nfc")) {
                return Response.error(409, "NFC step already " + journey.get("nfc").getAsString());
            }
            journey.addProperty("nfc", "skipped");
            journey.addProperty("nfcSkipMessage", string(body, "message"));
        }
        return new Response(204, "text/plain", new byte[0]);
    }

    // ---- verdict rule (see the file comment) ----

    private static String verdict(Session session, String check) {
        return session.result.getAsJsonObject("nfcSession").getAsJsonObject("verificationStatus").get(check).getAsString();
    }

    private static boolean authentic(Session session) {
        return Arrays.asList(verdict(session, "HT"), verdict(session, "DS"), verdict(session, "CS")).stream()
                .allMatch("PRESENT_SUCCEEDED"::equals);
    }

    private static boolean genuine(Session session) {
        return authentic(session) && !"PRESENT_FAILED".equals(verdict(session, "AA"))
                && !"PRESENT_FAILED".equals(verdict(session, "EACCA"));
    }

    // ---- helpers ----

    static byte[] random(int length) {
        final byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    static byte[] decode(String base64) {
        return Base64.getMimeDecoder().decode(base64);
    }

    static String string(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : null;
    }

    private static JsonObject flag(String key, boolean value) {
        final JsonObject json = new JsonObject();
        json.addProperty(key, value);
        return json;
    }

    private static String date(long time) {
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    private static String reason(int status) {
        return Map.of(200, "OK", 201, "Created", 204, "No Content", 400, "Bad Request", 401, "Unauthorized",
                403, "Forbidden", 404, "Not Found", 409, "Conflict", 410, "Gone").getOrDefault(status, "Internal Server Error");
    }

    private static String mimeType(byte[] b) {
        if (b.length > 2 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8) {
            return "image/jpeg";
        } else if (b.length > 4 && (b[0] & 0xFF) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') {
            return "image/png";
        } else if (b.length > 8 && b[4] == 'j' && b[5] == 'P' || b.length > 2 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0x4F) {
            return "image/jp2";
        }
        return "application/octet-stream";
    }

    private static String readLine(InputStream in) throws IOException {
        final ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            line.write(b);
        }
        if (b == -1 && line.size() == 0) {
            return null;
        }
        return line.toString("ISO-8859-1").replaceAll("\r$", "");
    }

    /** The {headers, content} of each part of a multipart body. */
    private static List<byte[][]> multipart(byte[] body, String boundary) {
        final byte[] data = concat("\r\n".getBytes(StandardCharsets.ISO_8859_1), body);
        final byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        final List<byte[][]> parts = new ArrayList<>();
        int at = indexOf(data, delimiter, 0);
        while (at >= 0 && !(data.length > at + delimiter.length + 1 && data[at + delimiter.length] == '-' && data[at + delimiter.length + 1] == '-')) {
            final int start = indexOf(data, "\r\n".getBytes(StandardCharsets.ISO_8859_1), at + delimiter.length) + 2;
            final int end = indexOf(data, delimiter, start);
            if (end < 0) {
                throw new IllegalArgumentException("Unterminated multipart body");
            }
            parts.add(splitHead(Arrays.copyOfRange(data, start, end)));
            at = end;
        }
        return parts;
    }

    /** Splits "header lines, blank line, content" into {header bytes, content}. */
    private static byte[][] splitHead(byte[] part) {
        final int end = part.length >= 2 && part[0] == '\r' && part[1] == '\n' ? 0 : indexOf(part, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
        if (end < 0) {
            throw new IllegalArgumentException("MIME part without blank line");
        }
        final int contentStart = end == 0 ? 2 : end + 4;
        return new byte[][]{Arrays.copyOfRange(part, 0, end), Arrays.copyOfRange(part, contentStart, part.length)};
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        final byte[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    /**
     * Command line: --port N, --access-key K, --oauth-token T, --basic USER:PASSWORD,
     * --ready-token T, --csca FILE (PEM or DER, may repeat), --device-location "MANUFACTURER;MODEL=INDEX",
     * --icao-metadata "CODE;COUNTRY=FILE", --edl-metadata "CODE;COUNTRY;VERSION=FILE", --cert-out FILE
     * (writes the server certificate as PEM). Prints the base URL and the log URL.
     */
    public static void main(String[] args) throws Exception {
        final Config config = new Config();
        String certOut = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            final String value = args[i + 1];
            final int eq = value.lastIndexOf('=');
            switch (args[i]) {
                case "--port": config.port = Integer.parseInt(value); break;
                case "--access-key": config.accessKey = value; break;
                case "--oauth-token": config.oauthToken = value; break;
                case "--basic":
                    config.basicUser = value.substring(0, value.indexOf(':'));
                    config.basicPassword = value.substring(value.indexOf(':') + 1);
                    break;
                case "--ready-token": config.readyToken = value; break;
                case "--csca":
                    try (InputStream in = new FileInputStream(value)) {
                        for (Certificate c : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
                            config.cscaCertificates.add((X509Certificate) c);
                        }
                    }
                    break;
                case "--device-location": config.deviceNfcLocations.put(value.substring(0, eq), Integer.parseInt(value.substring(eq + 1))); break;
                case "--icao-metadata": config.icaoMetadata.put(value.substring(0, eq), Files.readAllBytes(Paths.get(value.substring(eq + 1)))); break;
                case "--edl-metadata": config.edlMetadata.put(value.substring(0, eq), Files.readAllBytes(Paths.get(value.substring(eq + 1)))); break;
                case "--cert-out": certOut = value; break;
                default: throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        final BackendServer server = new BackendServer(config);
        System.out.println("Base URL: " + server.start());
        System.out.println("Log URL:  " + server.getLogUrl());
        if (certOut != null) {
            Files.write(Paths.get(certOut), server.getCertificatePem().getBytes(StandardCharsets.US_ASCII));
        } else {
            System.out.print(server.getCertificatePem());
        }
        Thread.currentThread().join();
    }
}
