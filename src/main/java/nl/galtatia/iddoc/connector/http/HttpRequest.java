/*
 * Sends one HTTPS request to the connector service on a background thread and yields the parsed
 * MIME response. The constructor opens the connection and fixes the method, timeouts, auth header,
 * Accept header and any headers of the request part. addHeader and setCustomTimeout may then
 * adjust it, after which execute hands a RequestTask to a shared cached thread pool and returns a
 * future-like task. The static setupPinning methods replace the shared socket factory, so only
 * requests constructed afterwards use the pinned certificates. Cookies persist across requests
 * through a process-wide default CookieManager installed at class load.
 */
package nl.galtatia.iddoc.connector.http;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import nl.galtatia.iddoc.connector.api.ConnectorConfiguration;
import nl.galtatia.iddoc.connector.http.request.MimeRequestPart;
import nl.galtatia.iddoc.connector.http.response.MimeResponsePart;
import nl.galtatia.iddoc.connector.http.util.CompletableFutureTask;

/**
 * :nodoc:
 */
public class HttpRequest {
    public static final String CONTENT_TYPE_BINARY = "application/octet-stream";
    public static final String CONTENT_TYPE_JPEG2000 = "image/jp2";
    public static final String CONTENT_TYPE_JPEG2000_ALT = "image/jpeg2000";
    public static final String CONTENT_TYPE_JPG = "image/jpeg";
    public static final String CONTENT_TYPE_JSON = "application/json";
    public static final String CONTENT_TYPE_PNG = "image/png";
    public static final String CONTENT_TYPE_TEXT = "text/plain";

    public static final String HTTP_METHOD_GET = "GET";
    public static final String HTTP_METHOD_POST = "POST";
    public static final String HTTP_METHOD_PUT = "PUT";

    public static final String HTTP_VERSION = "HTTP/1.1";

    public static final String HTTP_HEADER_ACCEPT = "Accept";
    public static final String HTTP_HEADER_CONTENT_LENGTH = "Content-Length";
    public static final String HTTP_HEADER_CONTENT_TYPE = "Content-Type";
    public static final String HTTP_HEADER_GALTATIA_DATE = "X-Galtatia-Date";
    public static final String HTTP_HEADER_GALTATIA_SESSION_AUTHORIZATION =
            "X-Galtatia-Session-Authorization";
    public static final String HTTP_NEWLINE = "\r\n";

    public static final String CONTENT_TYPE_MULTIPART_MIXED = "multipart/mixed";
    public static final String CONTENT_TYPE_HTTP = "application/http";

    private static final String logTag = HttpRequest.class.getCanonicalName();
    /**
     * Shared by all instances; a cached pool starts threads on demand and reuses idle ones, so a
     * new request does not wait behind running ones.
     */
    private static final ExecutorService executor;
    /**
     * Read once in each constructor and replaced by setupPinning; it stays null if the default
     * factory cannot be built at class load.
     */
    private static SSLSocketFactory sslSocketFactory;

    /**
     * Owned by this instance and disconnected when RequestTask finishes.
     */
    private final HttpURLConnection connection;
    /**
     * Null means a bodiless GET; otherwise the request is a POST whose body and extra headers come
     * from this part.
     */
    private final MimeRequestPart requestPart;

    /**
     * Runs the network exchange off the caller's thread. It reads the enclosing instance's
     * connection and request part, so every setting must be in place before execute.
     */
    private class RequestTask implements Callable<MimeResponsePart> {
        @Override
        public MimeResponsePart call() throws IOException {
            OutputStream connectionOut = null;
            BufferedOutputStream out = null;
            try {
                // Output is enabled only when there is a body, since setDoOutput must come before
                // getOutputStream and a GET has nothing to send.
                if (requestPart != null) {
                    connection.setDoOutput(true);
                    connectionOut = connection.getOutputStream();
                    out = new BufferedOutputStream(connectionOut);
                    requestPart.writeContent(out);
                    // Flushing the buffered wrapper first pushes its pending bytes into the
                    // connection stream before that stream itself is flushed.
                    out.flush();
                    connectionOut.flush();
                }

                // getResponseCode sends the request if needed and blocks until the status line
                // arrives, bounded by the read timeout.
                int code = connection.getResponseCode();
                // Only 200 and 201 count as success; any other status, including other 2xx codes
                // such as 204, becomes an HttpException carrying the code and reason phrase.
                if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_CREATED) {
                    return MimeResponsePart.partWithContentTypeFromStream(connection.getHeaderFields(),
                            new BufferedInputStream(connection.getInputStream()));
                } else {
                    throw new HttpException(code, connection.getResponseMessage());
                }
            } finally {
                if (connectionOut != null) {
                    connectionOut.close();
                }
                if (out != null) {
                    out.close();
                }
                // Disconnect runs on success and failure alike, after the response part is built
                // or the exception is raised.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    static {
        // If TLS setup fails, the error is only logged and the factory stays null until
        // setupPinning succeeds.
        try {
            sslSocketFactory = new TlsSocketFactory();
        } catch (KeyManagementException | NoSuchAlgorithmException e) {
            Log.e(logTag, "Exception setting up TLS socket factory", e);
        }
        executor = Executors.newCachedThreadPool();

        // Keep cookies alive between requests.
        CookieHandler.setDefault(new CookieManager());
    }

    /**
     * Sets up TLS pinning with the certificates (in PEM format) present in the provided
     * InputStream.
     *
     * @param certStream The InputStream containing the certificates.
     */
    public static void setupPinning(InputStream certStream) throws CertificateException {
        /* Load the CA from the InputStream */
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        // Reads every certificate in the stream in sequence; an empty result is rejected below.
        Collection certificates = cf.generateCertificates(certStream);

        /* Close the stream; we don't need it any longer */
        try {
            // The stream is closed before validation; a close failure is only logged because the
            // certificates have already been read.
            certStream.close();
        } catch (IOException e) {
            Log.w(logTag, "Unable to close certificate stream", e);
        }

        if (certificates.isEmpty()) {
            throw new CertificateException("Input does not contain any certificates");
        }

        /* Create an empty keystore */
        KeyStore ks;
        try {
            ks = KeyStore.getInstance(KeyStore.getDefaultType());
        } catch (KeyStoreException e) {
            Log.wtf(logTag, "Error getting instance of default keystore type, should never happen", e);
            throw new CertificateException("Error getting instance of default keystore type", e);
        }
        try {
            // Loading with a null stream creates an empty keystore, so the pinned certificates
            // become its only entries.
            ks.load(null, null);
        } catch (NoSuchAlgorithmException | IOException e) {
            Log.wtf(logTag, "Error initializing keystore, should never happen", e);
            throw new CertificateException("Error initializing keystore", e);
        }

        /* Add the certificates to the empty keystore */
        int i = 0;
        // Aliases run ca0, ca1 and so on, so three certificates become entries ca0 to ca2 and none
        // overwrites another.
        for (Object cert : certificates) {
            try {
                ks.setCertificateEntry("ca" + i, (Certificate) cert);
                i++;
            } catch (KeyStoreException e) {
                Log.wtf(logTag, "Error initializing keystore, should never happen", e);
                throw new CertificateException("Error initializing keystore", e);
            }
        }

        /* Create TrustManager configured to trust only the certificates in our keystore */
        TrustManagerFactory tmf;
        String algorithm = TrustManagerFactory.getDefaultAlgorithm();
        try {
            tmf = TrustManagerFactory.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            Log.wtf(logTag, "Error initializing TrustManagerFactory with default algorithm, should never happen", e);
            throw new CertificateException("Error initializing TrustManagerFactory with default algorithm", e);
        }
        try {
            // The resulting trust managers trust only the keystore's certificates, so server
            // chains not anchored in them fail the handshake.
            tmf.init(ks);
        } catch (KeyStoreException e) {
            Log.e(logTag, "Error initializing TrustManagerFactory with keystore", e);
            throw new CertificateException("Error initializing TrustManagerFactory with keystore", e);
        }

        /* Create a SSL context using the created TrustManager */
        SSLContext ctx;
        try {
            ctx = SSLContext.getInstance("TLS");
        } catch (NoSuchAlgorithmException e) {
            Log.e(logTag, "Error acquiring SSL context", e);
            throw new CertificateException("Error acquiring SSL context", e);
        }
        try {
            // Null key managers mean no client certificate is offered; a null SecureRandom selects
            // the default source.
            ctx.init(null, tmf.getTrustManagers(), null);
        } catch (KeyManagementException e) {
            Log.e(logTag, "Error initializing SSL context", e);
            throw new CertificateException("Error initializing SSL context", e);
        }

        /* Create SSLSocketFactory using the created SSL context */
        sslSocketFactory = new TlsSocketFactory(ctx);
    }

    /**
     * Sets up TLS pinning with the PEM encoded certificates in the provided String.
     *
     * @param certs String containing a concatenation of all certificates to be trusted.
     */
    public static void setupPinning(String certs) throws CertificateException {
        // Converts the text with the platform default charset and delegates; the stream overload
        // closes the byte stream.
        setupPinning(new ByteArrayInputStream(certs.getBytes()));
    }

    /**
     * Sets up TLS pinning with the certificates (in PEM format) present in the specified
     * resource.
     *
     * @param context The context that should be used to load the certificate.
     *                You can use your Application instance here.
     * @param id      The resource id of the certificates.
     */
    public static void setupPinning(Context context, int id) throws CertificateException {
        // Opens the raw resource and delegates; the stream overload closes it after reading.
        setupPinning(context.getResources().openRawResource(id));
    }

    public HttpRequest(URL url, ConnectorConfiguration config)
            throws IOException {
        // Bodiless GET with the default JSON Accept header.
        this(url, config, (MimeRequestPart) null);
    }

    public HttpRequest(URL url, ConnectorConfiguration config, MimeRequestPart requestPart)
            throws IOException {
        this(url, config, requestPart, null);
    }

    public HttpRequest(URL url, ConnectorConfiguration config, String[] acceptTypes)
            throws IOException {
        this(url, config, null, acceptTypes);
    }

    /**
     * Every step here only configures the connection; openConnection does not connect, so bad
     * configuration fails in this constructor, while network errors surface when the task runs.
     */
    public HttpRequest(URL url, ConnectorConfiguration config, MimeRequestPart requestPart, String[] acceptTypes)
            throws IOException {
        int i;

        this.requestPart = requestPart;

        URLConnection urlConnection = url.openConnection();
        // A URL with any other scheme, such as http, is rejected before any header is set.
        if (!(urlConnection instanceof HttpsURLConnection)) {
            throw new IllegalArgumentException("Only HTTPS allowed");
        }
        if (urlConnection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) urlConnection).setSSLSocketFactory(sslSocketFactory);
        }
        connection = (HttpURLConnection) urlConnection;

        // Defaults are 10 s to connect and 30 s per read, in milliseconds; setCustomTimeout can
        // replace both.
        connection.setConnectTimeout(10 * 1000);
        connection.setReadTimeout(30 * 1000);

        if (requestPart != null) {
            connection.setRequestMethod(HTTP_METHOD_POST);
        } else {
            connection.setRequestMethod(HTTP_METHOD_GET);
        }

        // A null auth method is rejected up front, since switching on a null enum would otherwise
        // throw NullPointerException.
        if (config.getAuthMethod() == null) throw new IOException("Unknown authorization method!");
        switch (config.getAuthMethod()) {
            case BASIC:
                // Credentials are read as username at index 0 and password at index 1. For user
                // and pw the value is Basic followed by the Base64 of user:pw, and NO_WRAP keeps
                // line breaks out of the header.
                String[] creds = config.getBasicAuthCredentials();
                String credsAuth = creds[0] + ":" + creds[1];
                String enc = Base64.encodeToString(credsAuth.getBytes(), Base64.NO_WRAP);
                connection.setRequestProperty("Authorization", "Basic " + enc);
                break;
            case OAUTH:
                connection.setRequestProperty("Authorization", createBearerValue(config.getOAuthToken()));
                break;
            case ACCESSKEY:
                connection.setRequestProperty("X-Galtatia-Authorization", config.getAccessKey());
                break;
            case READY_TOKEN:
                connection.setRequestProperty("Galtatia-SaaS-Authorization", config.getReadyToken());
                break;
            default:
                throw new IOException("Unknown authorization method!");
        }

        // Without accept types, JSON is requested. Otherwise the types are joined with a comma and
        // a space, so {image/png, image/jpeg} gives image/png, image/jpeg, and an empty array
        // yields an empty Accept value.
        if (acceptTypes == null) {
            connection.setRequestProperty(HTTP_HEADER_ACCEPT, "application/json");
        } else {
            StringBuilder value = new StringBuilder();
            for (i = 0; i < acceptTypes.length; ++i) {
                value.append(acceptTypes[i]);
                if (i != acceptTypes.length - 1) {
                    value.append(", ");
                }
            }

            connection.setRequestProperty("Accept", value.toString());
        }

        // Set specific headers for the EDL Connector
        connection.setRequestProperty("OData-Version", "4.0");
        // Both headers go on every request, whatever its auth method or body.
        connection.setRequestProperty("Connector-api-version", "2");

        // include all required headers in the request part
        if (requestPart != null) {
            // Part headers are applied last, and setRequestProperty replaces earlier values, so a
            // part's Content-Type or Accept overrides the defaults set above.
            for (Map.Entry<String, String> header : requestPart.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
    }

    public void addHeader(String key, String value) {
        // Adds rather than replaces, so an existing key gains a second value; call this before
        // execute.
        connection.addRequestProperty(key, value);
    }

    /**
     * Prefixes the OAuth token with the Bearer scheme for the Authorization header.
     */
    public String createBearerValue(String token) {
        return "Bearer " + token;
    }

    /**
     * Returns at once; the network work runs on the shared pool and its outcome is delivered
     * through the returned task.
     */
    public CompletableFutureTask<MimeResponsePart> execute() {
        CompletableFutureTask<MimeResponsePart> task = new CompletableFutureTask<>(new RequestTask());
        executor.execute(task);
        return task;
    }

    /**
     * Both values are in milliseconds and override the constructor defaults; zero means no timeout
     * for HttpURLConnection.
     */
    public void setCustomTimeout(int connect, int read) {
        connection.setConnectTimeout(connect);
        connection.setReadTimeout(read);
    }
}
