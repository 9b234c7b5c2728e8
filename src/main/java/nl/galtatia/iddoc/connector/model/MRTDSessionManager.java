/*
 * Creates one read session on demand, without any pool. newSession fetches the deployment config
 * and, only once that parses, fetches a single challenge, then builds a ClientServerReadIDSession
 * from both. Each step runs in the async callback of the previous request. Success and every
 * failure are reported to the caller's handlers by posting to the main thread.
 */
package nl.galtatia.iddoc.connector.model;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import nl.galtatia.iddoc.connector.api.CompletionHandler;
import nl.galtatia.iddoc.connector.api.ConnectorConfiguration;
import nl.galtatia.iddoc.connector.http.HttpRequest;
import nl.galtatia.iddoc.connector.http.response.JsonResponsePart;
import nl.galtatia.iddoc.connector.http.response.MimeResponsePart;
import nl.galtatia.iddoc.connector.http.util.CompletableFutureTask;
import nl.galtatia.mrtd.model.ReadIDSession;
import nl.galtatia.mrtd.util.ErrorHandler;

import org.json.JSONException;

public class MRTDSessionManager {
    private static final String TAG = "MRTDSessionManager";

    /**
     * Path (on the server) to ask for a challenge and fetch a new session (with document reader
     * authentication)
     */
    private static final String GET_CHALLENGES_REST_PATH = "getChallenges(number=1)";
    /**
     * Path (on the server) to ask for configuration for a particular deployment
     */
    private static final String GET_CONFIG_REST_PATH = "getConfig()";
    /**
     * Bound to the main looper, so callers' handlers run on the UI thread whatever thread the HTTP
     * callbacks use.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ConnectorConfiguration connectorConfiguration;

    public MRTDSessionManager(ConnectorConfiguration connectorConfiguration) {
        this.connectorConfiguration = connectorConfiguration;
    }

    /**
     * Creates a request for the given path relative to the configured base URL.
     */
    private HttpRequest createHttpRequest(String path) throws IOException {
        URL baseUrl = connectorConfiguration.getBaseURL();
        // Can't happen, unless there's something wrong in the Connector configuration (which cannot be remedied here)
        try {
            // Resolved by java.net.URL rules. On MalformedURLException only a log entry is made,
            // and the request goes to the base URL itself.
            baseUrl = new URL(baseUrl, path);
        } catch (MalformedURLException e) {
            Log.e(TAG, "We should not be able to reach this point with a bad base URL", e);
        }

        return new HttpRequest(baseUrl, connectorConfiguration);
    }

    /**
     * Milliseconds by which the local clock is ahead of the server's date header, read as UTC with
     * second precision. For example, a header of 10:00:00 with a local clock of 10:00:01.500 gives
     * 1500. Returns 0 when the header is missing, empty or unparseable.
     */
    private long getServerTimeOffset(Map<String, List<String>> headers) {
        String headerName = "X-Galtatia-Date";
        if (headers.containsKey(headerName)) {
            List<String> dates = headers.get(headerName);
            if (dates != null && !dates.isEmpty()) {
                String date = dates.get(0);
                if (date != null) {
                    // Construct the obtained date as a Calendar instance
                    Calendar now = Calendar.getInstance();
                    SimpleDateFormat sdf = new SimpleDateFormat(
                            "yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT
                    );
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    try {
                        Date time = sdf.parse(date);
                        Objects.requireNonNull(time);
                        now.setTime(time);
                        // Return the time difference (offset) as milliseconds
                        return System.currentTimeMillis() - now.getTimeInMillis();
                    } catch (ParseException e) {
                        Log.w(TAG, "Could not parse " + headerName + ": " + date);
                    }
                } else {
                    Log.w(TAG, "Response header " + headerName + " is null!");
                }
            } else {
                Log.w(TAG, "Response header " + headerName + " is null or empty!");
            }
        } else {
            Log.w(TAG, "Response header does not contain " + headerName + "!");
        }
        return 0;
    }

    public void newSession(
            final Context context,
            final CompletionHandler completionHandler,
            final ErrorHandler errorHandler
    ) {
        // The application context is passed on, so neither the pending request chain nor the new
        // session holds the caller's context.
        requestConfig(context.getApplicationContext(), completionHandler, errorHandler);
    }

    /**
     * Second step: asks for exactly one challenge and parses it with the offset from the
     * response's date header. Only the first parsed challenge is used. A null or empty result, or
     * a non-JSON body, is reported as an IllegalArgumentException.
     */
    private void requestChallenge(
            final Context context, final CompletionHandler completionHandler,
            final ErrorHandler errorHandler, final SessionConfig sessionConfig
    ) {
        Log.d(TAG, "Requesting challenge...");
        try {
            HttpRequest request = createHttpRequest(GET_CHALLENGES_REST_PATH);
            CompletableFutureTask<MimeResponsePart> task = request.execute();
            task.andThen(
                    part -> {
                        Log.d(TAG, "Got challenge response");
                        if (part instanceof JsonResponsePart) {
                            JsonResponsePart jsonPart = (JsonResponsePart) part;
                            long timeOffset = getServerTimeOffset(jsonPart.getHeaders());
                            ActiveAuthenticationChallenges incoming = ActiveAuthenticationChallenges
                                    .fromJSON(jsonPart.getContent(), timeOffset);
                            if (incoming != null && !incoming.getChallenges().isEmpty()) {
                                // Take one of the challenges
                                ActiveAuthenticationChallengeImpl challenge = incoming.getChallenges().get(0);
                                Log.d(TAG, "Parsed challenge");
                                ClientServerReadIDSession session = new ClientServerReadIDSession(
                                        context,
                                        connectorConfiguration,
                                        challenge,
                                        sessionConfig,
                                        challenge.getJWTToken()
                                );
                                notifyCompletionHandler(completionHandler, session);

                            } else {
                                notifyErrorHandler(errorHandler,
                                        new IllegalArgumentException("Challenge response is not a valid JSON response!"));
                            }
                        } else {
                            notifyErrorHandler(errorHandler,
                                    new IllegalArgumentException("Challenge response is not a valid JSON response!"));
                        }
                    }, e -> {
                        Log.e(TAG, "getChallenge error: " + e.getMessage(), e);
                        notifyErrorHandler(errorHandler, e);
                    });
        } catch (IOException e) {
            // Building or executing the request failed before any callback was registered; this is
            // reported the same way as an async failure.
            Log.e(TAG, "getChallenge error: " + e.getMessage(), e);
            notifyErrorHandler(errorHandler, e);
        }
    }

    /**
     * First step. Unlike MRTDSessionFactory, a 404 gets no default config here: every error ends
     * the chain and no challenge is requested.
     */
    private void requestConfig(
            final Context context,
            final CompletionHandler completionHandler,
            final ErrorHandler errorHandler
    ) {
        Log.d(TAG, "Requesting config...");
        try {
            HttpRequest request = createHttpRequest(GET_CONFIG_REST_PATH);

            // Send and register response callbacks
            CompletableFutureTask<MimeResponsePart> task = request.execute();
            task.andThen(
                    part -> {
                        Log.d(TAG, "Got config response");
                        if (part instanceof JsonResponsePart) {
                            JsonResponsePart jsonPart = (JsonResponsePart) part;
                            try {
                                // A parse failure ends the chain before any challenge request is
                                // made.
                                SessionConfig sessionConfig = SessionConfig.parse(jsonPart.getContent());
                                Log.d(TAG, "Parsed config");
                                requestChallenge(context, completionHandler, errorHandler, sessionConfig);
                            } catch (JSONException | IllegalArgumentException e) {
                                notifyErrorHandler(errorHandler, e);
                            }
                        } else {
                            notifyErrorHandler(errorHandler,
                                    new IllegalArgumentException("Config response is not a valid JSON response!"));
                        }
                    }, e -> {
                        Log.e(TAG, "getConfig error: " + e.getMessage(), e);
                        notifyErrorHandler(errorHandler, e);
                    });
        } catch (IOException e) {
            Log.e(TAG, "getConfig error: " + e.getMessage(), e);
            notifyErrorHandler(errorHandler, e);
        }
    }

    private void notifyErrorHandler(ErrorHandler errorHandler, Throwable throwable) {
        // Posting makes onError run on the main thread, never inline on the caller's thread.
        handler.post(() -> errorHandler.onError(throwable));
    }

    private void notifyCompletionHandler(CompletionHandler completionHandler,
                                         ReadIDSession readIDSession) {
        // Same hand-off for success, so requestSucceeded also runs on the main thread.
        handler.post(() -> completionHandler.requestSucceeded(readIDSession));
    }
}
