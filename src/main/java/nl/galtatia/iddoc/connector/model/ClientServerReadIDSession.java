/*
 * Builds an identity-document reading session on the device and commits it to a server in one
 * batched HTTP request, then turns the server's JSON reply into a new session object. The
 * constructor creates a ClientServerNFCSession and takes its session id, then stores a per-install
 * instance id, the app's package name and the Android ID. commit moves commitStatus from
 * UNCOMMITTED through SENDING to COMMITTED, or back to UNCOMMITTED on failure. buildCommitRequest
 * assembles a multipart body that holds a newSession POST followed by image PUTs, and
 * createBatchRequest sends it to $batch under the configured base URL. Metadata lookups, analytics
 * and verification calls are handed on to a lazily built DocumentMetadataClient or to helper
 * classes, together with the stored access token or configuration.
 */
package nl.galtatia.iddoc.connector.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.galtatia.iddoc.connector.api.ActiveAuthenticationChallenge;
import nl.galtatia.iddoc.connector.api.AnalyticsSender;
import nl.galtatia.iddoc.connector.api.Committable;
import nl.galtatia.iddoc.connector.api.CompletionHandler;
import nl.galtatia.iddoc.connector.api.ConnectorConfiguration;
import nl.galtatia.iddoc.connector.api.FacialCallback;
import nl.galtatia.iddoc.connector.api.MetadataRetriever;
import nl.galtatia.iddoc.connector.api.VerifyOnfidoCallback;
import nl.galtatia.iddoc.connector.api.VerifyVeriffCallback;
import nl.galtatia.iddoc.connector.data.VerifyToken;
import nl.galtatia.iddoc.connector.dto.DeviceNFCLocationRequest;
import nl.galtatia.iddoc.connector.dto.EDLDocumentInfoRequest;
import nl.galtatia.iddoc.connector.dto.ICAODocumentInfoRequest;
import nl.galtatia.iddoc.connector.http.HttpException;
import nl.galtatia.iddoc.connector.http.HttpRequest;
import nl.galtatia.iddoc.connector.http.request.BinaryMimeRequestPart;
import nl.galtatia.iddoc.connector.http.request.HttpRequestPart;
import nl.galtatia.iddoc.connector.http.request.MimeRequestPart;
import nl.galtatia.iddoc.connector.http.request.MultipartMimeRequestPart;
import nl.galtatia.iddoc.connector.http.response.HttpResponsePart;
import nl.galtatia.iddoc.connector.http.response.JsonResponsePart;
import nl.galtatia.iddoc.connector.http.response.MimeResponsePart;
import nl.galtatia.iddoc.connector.http.response.MultipartMimeResponsePart;
import nl.galtatia.logging.data.LogMessage;
import nl.galtatia.mrtd.model.Image;
import nl.galtatia.mrtd.model.NFCSession;
import nl.galtatia.mrtd.model.OCRSession;
import nl.galtatia.mrtd.model.ReadIDSession;
import nl.galtatia.mrtd.model.SessionType;
import nl.galtatia.mrtd.model.VIZImage;
import nl.galtatia.mrtd.model.VIZImages;
import nl.galtatia.mrtd.model.VIZSession;
import nl.galtatia.mrtd.util.ErrorHandler;
import nl.galtatia.mrtd.util.SuccessHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientServerReadIDSession extends ReadIDSession implements Committable, AnalyticsSender, MetadataRetriever {
    private static final Logger logger = Logger.getLogger("nl.galtatia");
    private final ConnectorConfiguration configuration;
    /**
     * Starts as UNCOMMITTED and is the only guard that stops commit from running twice; it also
     * drives isExpired.
     */
    private CommitStatus commitStatus;
    private final SessionConfig readOptions;
    private final String accessToken;

    /**
     * Marked transient, so default Java serialization leaves it out; getApiClient rebuilds it
     * whenever it is null.
     */
    private transient DocumentMetadataClient apiClient;

    /**
     * Creates the client on first use and reuses it afterwards; there is no locking, so two
     * threads calling at once may each build one.
     */
    private DocumentMetadataClient getApiClient() {
        if (apiClient == null) {
            apiClient = new DocumentMetadataClient(configuration);
        }
        return apiClient;
    }

    ClientServerReadIDSession(Context context, ConnectorConfiguration configuration, ActiveAuthenticationChallenge challenge, SessionConfig readOptions, String accessToken) {
        super();
        // The NFC session is created first because its session id becomes this session's id below,
        // and every image PUT path in buildCommitRequest is built from that id.
        ClientServerNFCSession session = new ClientServerNFCSession(challenge, configuration, readOptions.getDgsFilter());

        this.configuration = configuration;
        this.commitStatus = CommitStatus.UNCOMMITTED;
        this.readOptions = readOptions;
        this.accessToken = accessToken;

        this.setSessionId(session.getSessionId());
        // Set instanceId
        this.setInstanceId(getOrCreateInstanceId(context));
        // Set clientId to the packagename
        this.setClientId(context.getApplicationContext().getPackageName());
        // Set deviceId
        this.setDeviceId(getAndroidId(context));

        this.setNFCSession(session);
        this.setSessionType(readOptions.getSessionType());
        this.setIcaoDgsFilter(readOptions.getDgsFilter());
    }

    /**
     * Returns a random UUID kept under "instanceId" in the "identifier" preferences file (mode 0
     * is MODE_PRIVATE), so the value stays the same across sessions until the app's data is
     * cleared. apply writes to disk asynchronously but updates the in-memory preferences at once,
     * so the getString on the last line already sees the new value.
     */
    private static String getOrCreateInstanceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("identifier", 0);
        if (!prefs.contains("instanceId")) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("instanceId", UUID.randomUUID().toString());
            editor.apply();
        }
        return prefs.getString("instanceId", null);
    }

    private static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Override
    public void commit(final CompletionHandler handler, final ErrorHandler errorHandler) {
        // A second call while a request is in flight, or after success, throws. Any failure resets
        // the status to UNCOMMITTED, so a failed commit can be retried.
        if (commitStatus == CommitStatus.SENDING || commitStatus == CommitStatus.COMMITTED) {
            throw new IllegalStateException("Session has already been committed!");
        }
        commitStatus = CommitStatus.SENDING;

        try {
            // IOException from building or starting the request is caught below and reported
            // through errorHandler, the same path as an asynchronous failure.
            createBatchRequest(buildCommitRequest()).execute().andThen(
                    response -> {
                        // The status becomes COMMITTED before the reply is examined, so it stays
                        // COMMITTED even when handleCommitResponse then reports a parse or HTTP
                        // error through errorHandler.
                        commitStatus = CommitStatus.COMMITTED;
                        handleCommitResponse(response, handler, errorHandler);
                    },
                    exception -> {
                        commitStatus = CommitStatus.UNCOMMITTED;
                        errorHandler.onError(exception);
                    }
            );
        } catch (IOException exception) {
            commitStatus = CommitStatus.UNCOMMITTED;
            errorHandler.onError(exception);
        }
    }

    /**
     * Only the first part of the batch response is examined, because it answers the newSession
     * POST. The image PUT responses are not checked. A 201 with no body counts as success and
     * passes null to the handler. Any other reply that is not a 2xx with JSON content becomes an
     * HttpException.
     */
    private void handleCommitResponse(MimeResponsePart response, CompletionHandler handler, ErrorHandler errorHandler) {
        if (response instanceof MultipartMimeResponsePart) {
            MultipartMimeResponsePart mrp = (MultipartMimeResponsePart) response;
            List<MimeResponsePart> parts = mrp.getContent();

            if (parts.size() > 0) {
                MimeResponsePart sessionPart = parts.get(0);
                if (sessionPart instanceof HttpResponsePart) {
                    HttpResponsePart hrp = (HttpResponsePart) sessionPart;

                    MimeResponsePart content = hrp.getContent();

                    if (content == null && hrp.getStatusCode() == 201) {
                        handler.requestSucceeded(null);
                    } else if (content instanceof JsonResponsePart && hrp.getStatusCode() / 100 == 2) {
                        JsonResponsePart jrp = (JsonResponsePart) content;
                        try {
                            // parseSession returns a fresh session object built from the reply;
                            // this instance's own fields are not updated.
                            handler.requestSucceeded(parseSession(jrp.getContent()));
                        } catch (JSONException | IllegalArgumentException e) {
                            logger.log(Level.SEVERE, "Error parsing response: " + e.getMessage(), e);
                            errorHandler.onError(e);
                        }
                    } else {
                        errorHandler.onError(new HttpException(hrp.getStatusCode(), hrp.getResponseMessage()));
                    }
                } else {
                    errorHandler.onError(new IllegalArgumentException("Unexpected content in multipart response, expected wrapped HTTP response"));
                }
            } else {
                errorHandler.onError(new IllegalArgumentException("MultipartMimeResponsePart does not contain any MIME parts"));
            }
        } else {
            errorHandler.onError(new IllegalArgumentException("Response is not a MultipartMimeResponsePart"));
        }
    }

    private MimeRequestPart buildCommitRequest() {
        MultipartMimeRequestPart part = new MultipartMimeRequestPart();
        // The JSON is built inside writeContent rather than here, so the serializer reads the
        // session state at the moment the body is written.
        MimeRequestPart body = new MimeRequestPart() {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                return headers;
            }

            @Override
            public void writeContent(OutputStream stream) throws IOException {
                try {
                    // The writer uses the platform default charset and is only flushed, not
                    // closed, because closing an OutputStreamWriter also closes the underlying
                    // stream.
                    OutputStreamWriter writer = new OutputStreamWriter(stream);

                    JSONObject json = ClientServerReadIDSessionSerializer.readIdSessionToJson(ClientServerReadIDSession.this, readOptions, configuration);
                    writer.write(json.toString());

                    writer.flush();
                } catch (JSONException e) {
                    logger.log(Level.SEVERE, "Unable to serialize to JSON", e);
                    // JSONException is wrapped because writeContent may only throw IOException.
                    throw new IOException("Error writing JSON", e);
                }
            }
        };
        // The newSession POST must remain the first part: handleCommitResponse looks only at the
        // first response part and expects it to answer this request.
        part.append(new HttpRequestPart("POST", "newSession", body));

        // Image uploads are added only when VIZ commit is enabled, and each PUT is added only when
        // the image and its data stream are both non-null. That allows up to five VIZ PUTs here,
        // and at most seven parts once the OCR image below is counted.
        if (readOptions.isVizCommit()) {
            VIZSession vizSession = getVIZSession();

            if (vizSession != null) {
                Image frontImage = vizSession.getFrontImage();
                if (frontImage != null) {
                    InputStream is = frontImage.getImageData();
                    if (is != null) {
                        // The placeholder is replaced by the current session id; for an id "abc"
                        // the path becomes Sessions('abc')/vizSession/frontImage/image.
                        part.append(new HttpRequestPart("PUT", "Sessions('%sessionId%')/vizSession/frontImage/image".replace("%sessionId%", getSessionId()), new BinaryMimeRequestPart(is)));
                    }
                }

                Image backImage = vizSession.getBackImage();
                if (backImage != null) {
                    InputStream is = backImage.getImageData();
                    if (is != null) {
                        part.append(new HttpRequestPart("PUT", "Sessions('%sessionId%')/vizSession/backImage/image".replace("%sessionId%", getSessionId()), new BinaryMimeRequestPart(is)));
                    }
                }
            }

            // The vizImages PUT paths end in /image/image, unlike the vizSession ones, and follow
            // the nesting of VIZImage, which wraps an Image.
            VIZImages vizImages = getVIZImages();

            if (vizImages != null) {
                VIZImage frontVizImage = vizImages.getFrontVizImage();

                if (frontVizImage != null) {
                    Image frontImage = frontVizImage.getImage();
                    if (frontImage != null) {
                        InputStream is = frontImage.getImageData();
                        if (is != null) {
                            part.append(new HttpRequestPart("PUT", "Sessions('%sessionId%')/vizImages/vizFront/image/image".replace("%sessionId%", getSessionId()), new BinaryMimeRequestPart(is)));
                        }
                    }
                }

                VIZImage backVizImage = vizImages.getBackVizImage();
                if (backVizImage != null) {
                    Image backImage = backVizImage.getImage();
                    if (backImage != null) {
                        InputStream is = backImage.getImageData();
                        if (is != null) {
                            part.append(new HttpRequestPart("PUT", "Sessions('%sessionId%')/vizImages/vizBack/image/image".replace("%sessionId%", getSessionId()), new BinaryMimeRequestPart(is)));
                        }
                    }
                }

                VIZImage customVizImage = vizImages.getCustomVizImage();
                if (customVizImage != null) {
                    Image customImage = customVizImage.getImage();
                    if (customImage != null) {
                        InputStream is = customImage.getImageData();
                        if (is != null) {
                            part.append(new HttpRequestPart("PUT", "Sessions('%sessionId%')/vizImages/vizCustom/image/image".replace("%sessionId%", getSessionId()), new BinaryMimeRequestPart(is)));
                        }
                    }
                }
            }
        }

        // The MRZ image depends on the OCR commit flag alone, so it is uploaded even when VIZ
        // commit is off.
        OCRSession ocrSession = getOCRSession();
        if (ocrSession != null) {
            if (readOptions.isOcrCommit()) {
                Image mrzImage = ocrSession.getMRZImage();
                if (mrzImage != null) {
                    InputStream is = mrzImage.getImageData();
                    if (is != null) {
                        part.append(new HttpRequestPart("PUT", "Sessions('%sessionId%')/ocrSession/mrzImage/image".replace("%sessionId%", getSessionId()), new BinaryMimeRequestPart(is)));
                    }
                }
            }
        }

        return part;
    }

    @Override
    public CommitStatus getCommitStatus() {
        return commitStatus;
    }

    @Override
    public void getDeviceNFCLocation(String manufacturer, String deviceModel, SuccessHandler<Integer> success, ErrorHandler error) {
        // All three metadata lookups go through the shared API client, passing this session and
        // the stored access token; results and errors arrive through the given handlers.
        getApiClient().getDeviceNfcLocation(this, accessToken, new DeviceNFCLocationRequest(manufacturer, deviceModel), success, error);
    }

    @Override
    public void getEDLDocumentInfo(String documentCode, String issuingCountry, String edlVersion, SuccessHandler<byte[]> success, ErrorHandler error) {
        getApiClient().getEdlDocumentInfo(this, accessToken, new EDLDocumentInfoRequest(documentCode, issuingCountry, edlVersion), success, error);
    }

    @Override
    public void getICAODocumentInfo(String documentCode, String issuingCountry, String dateOfBirth, String dateOfExpiry, SuccessHandler<byte[]> success, ErrorHandler error) {
        getApiClient().getIcaoDocumentInfo(this, accessToken, new ICAODocumentInfoRequest(documentCode, issuingCountry, dateOfBirth, dateOfExpiry), success, error);
    }

    /**
     * Returns true once committed, or whenever the NFC session is not a ClientServerNFCSession,
     * null included; only an uncommitted session with such an NFC session asks that NFC session
     * whether it has expired.
     */
    public boolean isExpired() {
        NFCSession session = getNFCSession();
        if (session instanceof ClientServerNFCSession) {
            ClientServerNFCSession rdwSession = (ClientServerNFCSession) session;

            if (commitStatus != CommitStatus.COMMITTED) {
                return rdwSession.isExpired();
            } else {
                return true;
            }
        }
        return true;
    }

    @Override
    public void sendAnalytics(LogMessage logMessage) {
        // When posting is disabled or no access token is held, the message is dropped without any
        // error.
        if (readOptions.isAnalyticsPostingEnabled() && accessToken != null) {
            getApiClient().postAnalytics(accessToken, logMessage);
        }
    }

    /**
     * The verification methods below hand the work to VerifyTokenPoller and VerifyResultFetcher
     * along with the configuration; all but validateVerifyToken also pass this session.
     */
    public void retrieveVerifyToken(FacialCallback callback) {
        VerifyTokenPoller.startVerifyToken(callback, this, configuration);
    }

    public void validateVerifyToken(FacialCallback callback, VerifyToken token) {
        VerifyTokenPoller.startVerifyTokenValidation(callback, token, configuration);
    }

    public void verifyOnfido(VerifyOnfidoCallback callback) {
        VerifyResultFetcher.verifyOnfido(callback, this, configuration);
    }

    public void verifyVeriff(VerifyVeriffCallback callback) {
        VerifyResultFetcher.verifyVeriff(callback, this, configuration);
    }

    /**
     * Used only by parseSession: it skips the NFC session and device-identifier setup of the
     * public constructor and creates the API client immediately instead of lazily.
     */
    private ClientServerReadIDSession(ConnectorConfiguration configuration, SessionConfig readOptions, String accessToken, CommitStatus commitStatus) {
        this.configuration = configuration;
        this.readOptions = readOptions;
        this.commitStatus = commitStatus;
        this.accessToken = accessToken;
        this.apiClient = new DocumentMetadataClient(configuration);
    }

    private ClientServerReadIDSession parseSession(JSONObject json) throws JSONException {
        // The new object inherits this session's configuration, options, token and current
        // commitStatus; when reached from commit's success path that status is COMMITTED.
        ClientServerReadIDSession result = new ClientServerReadIDSession(configuration, readOptions, accessToken, commitStatus);
        result.setSessionId(DocumentFactory.getString(json, "sessionId"));
        result.setInstanceId(DocumentFactory.getString(json, "instanceId"));
        result.setClientId(DocumentFactory.getString(json, "clientId"));
        result.setDeviceId(DocumentFactory.getString(json, "deviceId"));
        result.setOpaqueId(DocumentFactory.getString(json, "opaqueId"));
        result.setCustomerApplicationReference(DocumentFactory.getString(json, "customerApplicationReference"));

        try {
            // SessionType.valueOf needs the exact constant name and throws for unknown names or a
            // null string, which the catch below handles.
            result.setSessionType(SessionType.valueOf(DocumentFactory.getString(json, "sessionType")));
        } catch (IllegalArgumentException | NullPointerException e) {
            // Fall back to the standard session type when it is missing or unknown
            result.setSessionType(SessionType.STANDARD);
        }

        // optBoolean yields false when the key is absent, so the filter is read only when the
        // reply explicitly sets dgsFilterEnabled to true.
        if (json.optBoolean("dgsFilterEnabled")) {
            result.setIcaoDgsFilter(JsonHelper.getDgsFilter(json, "icaoDgsFilter"));
        }

        // A missing or unparsable date leaves the result's default value in place instead of
        // setting null.
        Date creationDate = JsonHelper.getDate(json, "creationDate");
        if (creationDate != null) {
            result.setCreationDate(creationDate);
        }

        Date expiryDate = JsonHelper.getDate(json, "expiryDate");
        if (expiryDate != null) {
            result.setExpiryDate(expiryDate);
        }

        // Each section below is optional; a missing one leaves the matching field of the result
        // unset.
        JSONObject section = json.optJSONObject("documentContent");
        if (section != null) {
            result.setDocumentContent(DocumentFactory.parseDocumentContent(configuration, section));
        }

        section = json.optJSONObject("consolidatedIdentityData");
        if (section != null) {
            result.setConsolidatedIdentityData(DocumentFactory.parseConsolidatedIdentityData(section));
        }

        section = json.optJSONObject("vizSession");
        if (section != null) {
            // The VIZ, OCR and VIZ image parsers receive this session's id from getSessionId(),
            // not the sessionId just read into result.
            result.setVIZSession(DocumentFactory.parseVIZSession(configuration, getSessionId(), section));
        }

        section = json.optJSONObject("ocrSession");
        if (section != null) {
            result.setOCRSession(DocumentFactory.parseOCRSession(configuration, getSessionId(), section));
        }

        section = json.optJSONObject("vizImages");
        if (section != null) {
            result.setVIZImages(DocumentFactory.parseVIZImages(configuration, getSessionId(), section));
        }

        section = json.optJSONObject("nfcSession");
        if (section != null) {
            result.setNFCSession(DocumentFactory.parseNFCSession(section));
        }

        section = json.optJSONObject("app");
        if (section != null) {
            result.setApp(DocumentFactory.parseApp(section));
        }

        section = json.optJSONObject("chip");
        if (section != null) {
            result.setChip(DocumentFactory.parseChip(section));
        }

        section = json.optJSONObject("deviceInfo");
        if (section != null) {
            result.setDeviceInfo(DocumentFactory.parseDeviceInfo(section));
        }

        section = json.optJSONObject("lib");
        if (section != null) {
            result.setLib(DocumentFactory.parseLib(section));
        }

        return result;
    }

    private HttpRequest createBatchRequest(MimeRequestPart request) throws IOException {
        // "$batch" is resolved relative to the base URL using standard URL rules: a base path of
        // /api/ gives /api/$batch, while /api without the trailing slash gives /$batch.
        URL url = configuration.getBaseURL();
        try {
            url = new URL(url, "$batch");
        } catch (MalformedURLException e) {
            // If resolution fails, the error is only logged and the request goes to the unchanged
            // base URL.
            logger.log(Level.SEVERE, "We should not be able to reach this point with a bad base URL", e);
        }
        return new HttpRequest(url, configuration, request);
    }

}
