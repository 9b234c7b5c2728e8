/*
 * Fetches document metadata for a client-server reading session over HTTP: an integer NFC location
 * for a device, and information byte blobs for ICAO and EDL documents. It also posts analytics
 * events and does not wait for a response. Each fetch first checks a per-session HashMap that is
 * kept in the session's internal state and keyed by the request DTO. Only on a miss does it build
 * a request through createRequest, add the session bearer header and execute it. Response
 * callbacks record the elapsed time and a timeout flag on an APICall inside the session's API
 * metadata, which is created lazily by the apiFor, metadataFor and call helpers. They then fill
 * the cache and pass the result on, and the three fetch methods report failures to their error
 * handler rather than throwing.
 */
package nl.galtatia.iddoc.connector.model;

import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.galtatia.iddoc.connector.api.ConnectorConfiguration;
import nl.galtatia.iddoc.connector.dto.DeviceNFCLocationRequest;
import nl.galtatia.iddoc.connector.dto.EDLDocumentInfoRequest;
import nl.galtatia.iddoc.connector.dto.ICAODocumentInfoRequest;
import nl.galtatia.iddoc.connector.http.HttpRequest;
import nl.galtatia.iddoc.connector.http.request.AnalyticsRequestPart;
import nl.galtatia.iddoc.connector.http.request.JsonRequestPart;
import nl.galtatia.iddoc.connector.http.request.MimeRequestPart;
import nl.galtatia.iddoc.connector.http.response.BinaryResponsePart;
import nl.galtatia.iddoc.connector.http.response.TextResponsePart;
import nl.galtatia.logging.data.LogMessage;
import nl.galtatia.mrtd.model.API;
import nl.galtatia.mrtd.model.ReadIDSession;
import nl.galtatia.mrtd.model.ReadIDSessionInternalStateProxy;
import nl.galtatia.mrtd.model.api.APICall;
import nl.galtatia.mrtd.model.api.Metadata;
import nl.galtatia.mrtd.util.ErrorHandler;
import nl.galtatia.mrtd.util.SuccessHandler;

class DocumentMetadataClient {
    private static final Logger log = Logger.getLogger("nl.galtatia");

    private final ConnectorConfiguration configuration;

    public DocumentMetadataClient(ConnectorConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * Creates the session's API and its Metadata on first use, so callers never see null; the
     * objects are attached to the session, so later calls share them.
     */
    private Metadata metadataFor(final ClientServerReadIDSession session) {
        final API api = apiFor(session);
        if (api.getMetadata() == null) {
            api.setMetadata(new Metadata());
        }
        return api.getMetadata();
    }

    /**
     * Errors, including those thrown while building or executing the request, are only logged, so
     * analytics never reaches the caller; the result of execute is neither awaited nor inspected.
     */
    public void postAnalytics(final String token, final LogMessage logMessage) {
        try {
            final HttpRequest request = createRequest("analytics/events", new AnalyticsRequestPart(logMessage), "application/json");
            request.addHeader("X-Galtatia-Session-Authorization", request.createBearerValue(token));
            request.execute();
        } catch (Exception ex) {
            log.log(Level.SEVERE, "Unable to post analytics log message", ex);
        }
    }

    /**
     * Both call helpers create their APICall on first use; ICAO and EDL lookups share the single
     * getDocumentInfo entry, so a later response overwrites the earlier duration and timeout flag.
     */
    private APICall deviceInfoCall(final ClientServerReadIDSession session) {
        final Metadata metadata = metadataFor(session);
        if (metadata.getGetDeviceInfo() == null) {
            metadata.setGetDeviceInfo(new APICall());
        }
        return metadata.getGetDeviceInfo();
    }

    private APICall documentInfoCall(final ClientServerReadIDSession session) {
        final Metadata metadata = metadataFor(session);
        if (metadata.getGetDocumentInfo() == null) {
            metadata.setGetDocumentInfo(new APICall());
        }
        return metadata.getGetDocumentInfo();
    }

    /**
     * A cache hit calls the success handler synchronously and sends no request, and the API
     * metadata is left unchanged in that case.
     */
    public void getDeviceNfcLocation(final ClientServerReadIDSession session, String token, DeviceNFCLocationRequest dto, SuccessHandler<Integer> successHandler, ErrorHandler errorHandler) {
        final Integer cached = getCached(session, "DeviceLocationCache", dto);
        if (cached != null) {
            successHandler.onSuccess(cached);
            return;
        }
        try {
            // The text answer is parsed as a decimal integer: a body of "2" yields 2 and is
            // cached, while "2.5" or an empty body goes to the error handler and nothing is
            // cached.
            final HttpRequest request = createRequest("metadata/device/nfclocation", new JsonRequestPart(dto), "text/plain");
            request.addHeader("X-Galtatia-Session-Authorization", request.createBearerValue(token));
            // The start time is taken just before execute, so the recorded duration covers the
            // whole round trip up to the callback.
            final long startTime = System.currentTimeMillis();
            request.execute().andThen(part -> {
                final APICall deviceInfoCall = deviceInfoCall(session);
                deviceInfoCall.setDuration(System.currentTimeMillis() - startTime);
                // Any response that arrives clears the timeout flag, even one of the wrong type.
                deviceInfoCall.setTimeout(Boolean.FALSE);
                if (part instanceof TextResponsePart) {
                    final String text = ((TextResponsePart) part).getContent();
                    try {
                        Integer result = Integer.parseInt(text);
                        putCached(session, "DeviceLocationCache", dto, result);
                        successHandler.onSuccess(result);
                    } catch (NumberFormatException e) {
                        errorHandler.onError(new IllegalStateException("Unexpected response: expected integer text"));
                    }
                } else {
                    errorHandler.onError(new IllegalStateException("Unexpected response: expected text"));
                }
            }, error -> {
                // Only a SocketTimeoutException marks the call as timed out; other errors leave
                // the APICall as it was, or not yet created, and go straight to the error handler.
                if (error instanceof SocketTimeoutException) {
                    deviceInfoCall(session).setTimeout(Boolean.TRUE);
                }
                errorHandler.onError(error);
            });
        } catch (Exception e) {
            errorHandler.onError(e);
        }
    }

    /**
     * Follows the same flow as getDeviceNfcLocation, but the response must be a binary part, and
     * its raw bytes are cached under a separate key.
     */
    public void getIcaoDocumentInfo(final ClientServerReadIDSession session, String token, ICAODocumentInfoRequest dto, SuccessHandler<byte[]> successHandler, ErrorHandler errorHandler) {
        final byte[] cached = getCached(session, "ICAODocumentCache", dto);
        if (cached != null) {
            successHandler.onSuccess(cached);
            return;
        }
        try {
            final HttpRequest request = createRequest("metadata/document/icao/information", new JsonRequestPart(dto), "application/octet-stream");
            // Unlike the NFC location call, the document information calls set their own timeout
            // values on the request.
            request.setCustomTimeout(500, 1500);
            request.addHeader("X-Galtatia-Session-Authorization", request.createBearerValue(token));
            final long startTime = System.currentTimeMillis();
            request.execute().andThen(part -> {
                final APICall documentInfoCall = documentInfoCall(session);
                documentInfoCall.setDuration(System.currentTimeMillis() - startTime);
                documentInfoCall.setTimeout(Boolean.FALSE);
                if (part instanceof BinaryResponsePart) {
                    final byte[] content = ((BinaryResponsePart) part).getContent();
                    // The cached array is the same object that is handed to the success handler,
                    // so later cache hits return that instance.
                    putCached(session, "ICAODocumentCache", dto, content);
                    successHandler.onSuccess(content);
                } else {
                    errorHandler.onError(new IllegalStateException("Response is not a byte array"));
                }
            }, error -> {
                if (error instanceof SocketTimeoutException) {
                    documentInfoCall(session).setTimeout(Boolean.TRUE);
                }
                errorHandler.onError(error);
            });
        } catch (Exception e) {
            errorHandler.onError(e);
        }
    }

    /**
     * Mirrors getIcaoDocumentInfo against the EDL endpoint and cache key, and records into the
     * same document info APICall.
     */
    public void getEdlDocumentInfo(final ClientServerReadIDSession session, String token, EDLDocumentInfoRequest dto, SuccessHandler<byte[]> successHandler, ErrorHandler errorHandler) {
        final byte[] cached = getCached(session, "EDLDocumentCache", dto);
        if (cached != null) {
            successHandler.onSuccess(cached);
            return;
        }
        try {
            final HttpRequest request = createRequest("metadata/document/edl/information", new JsonRequestPart(dto), "application/octet-stream");
            request.setCustomTimeout(500, 1500);
            request.addHeader("X-Galtatia-Session-Authorization", request.createBearerValue(token));
            final long startTime = System.currentTimeMillis();
            request.execute().andThen(part -> {
                final APICall documentInfoCall = documentInfoCall(session);
                documentInfoCall.setDuration(System.currentTimeMillis() - startTime);
                documentInfoCall.setTimeout(Boolean.FALSE);
                if (part instanceof BinaryResponsePart) {
                    final byte[] content = ((BinaryResponsePart) part).getContent();
                    putCached(session, "EDLDocumentCache", dto, content);
                    successHandler.onSuccess(content);
                } else {
                    errorHandler.onError(new IllegalStateException("Response is not a byte array"));
                }
            }, error -> {
                if (error instanceof SocketTimeoutException) {
                    documentInfoCall(session).setTimeout(Boolean.TRUE);
                }
                errorHandler.onError(error);
            });
        } catch (Exception e) {
            errorHandler.onError(e);
        }
    }

    /**
     * The DTO serves as a HashMap key, so a hit needs a DTO equal, by equals and hashCode, to one
     * from an earlier successful response in the same session; failed requests store nothing.
     */
    private <K, V> V getCached(final ReadIDSession session, final String key, final K k) {
        final Map<K, V> cache = getCacheMap(session, key);
        return cache.get(k);
    }

    private <K, V> void putCached(final ReadIDSession session, final String key, final K k, final V v) {
        final Map<K, V> cache = getCacheMap(session, key);
        cache.put(k, v);
    }

    // The cache lives in the session's internal state under the given key and is created on first use.
    private <K, V> HashMap<K, V> getCacheMap(ReadIDSession session, String key) {
        // Anything stored under the key that is not a HashMap, including nothing at all, is
        // replaced by a fresh empty map, so an earlier value of another type is discarded.
        HashMap<K, V> map;
        Serializable internalState = ReadIDSessionInternalStateProxy.getInternalState(session, key);
        if (!(internalState instanceof HashMap)) {
            map = new HashMap<>();
            ReadIDSessionInternalStateProxy.setInternalState(session, key, map);
        } else map = (HashMap<K, V>) internalState;
        return map;
    }

    /**
     * Resolves urlPart against the configured base URL using java.net.URL rules. For example, a
     * base path ending in /api/ plus analytics/events gives /api/analytics/events, while without
     * the trailing slash the last path segment is replaced.
     */
    protected HttpRequest createRequest(String urlPart, MimeRequestPart requestPart, String accept) throws IOException {
        URL url = configuration.getBaseURL();
        try {
            url = new URL(url, urlPart);
        } catch (MalformedURLException ex) {
            log.log(Level.SEVERE, "We should not be able to reach this point with a bad base URL", ex);
        }
        return new HttpRequest(url, configuration, requestPart, new String[]{accept});
    }

    private API apiFor(final ClientServerReadIDSession session) {
        if (session.getApi() == null) {
            session.setApi(new API());
        }
        return session.getApi();
    }
}
