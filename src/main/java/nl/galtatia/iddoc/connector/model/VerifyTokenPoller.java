/*
 * Polls the server for a facial verification token for a session and, separately, for the
 * validation outcome of such a token. The start methods hand the work to a shared two-thread
 * executor, so the caller returns at once. Each poll sends a JSON body; when the server has no
 * answer yet, it sleeps for the interval and calls itself with one fewer attempt. With the fixed
 * values of 10 attempts and 1000 ms, polling gives up after ten unanswered responses, about ten
 * seconds plus request time. Results and errors are posted to the main Looper, so FacialCallback
 * methods run on the main thread.
 */
package nl.galtatia.iddoc.connector.model;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import nl.galtatia.iddoc.connector.api.ConnectorConfiguration;
import nl.galtatia.iddoc.connector.api.FacialCallback;
import nl.galtatia.iddoc.connector.data.VerifyToken;
import nl.galtatia.iddoc.connector.data.VerifyTokenValidation;
import nl.galtatia.iddoc.connector.http.NoResultException;
import nl.galtatia.iddoc.connector.http.response.JsonResponsePart;
import nl.galtatia.mrtd.model.ReadIDSession;

import org.json.JSONException;
import org.json.JSONObject;

class VerifyTokenPoller extends JsonRequestFactory {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * At most two polls run at once; further submissions wait in the pool's queue until a thread
     * is free.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(2);

    static void startVerifyToken(final FacialCallback callback, final ReadIDSession session, final ConnectorConfiguration configuration) {
        executor.submit(() -> pollVerifyToken(callback, session, 10, 1000, configuration));
    }

    static void startVerifyTokenValidation(final FacialCallback callback, final VerifyToken verifyToken, final ConnectorConfiguration configuration) {
        executor.submit(() -> pollVerifyTokenValidation(callback, verifyToken, 10, 1000, configuration));
    }

    // Retries after the interval until a token is returned or the attempts run out.
    private static void pollVerifyToken(final FacialCallback callback, final ReadIDSession session, final int maxAttempts, final int interval, final ConnectorConfiguration configuration) {
        // maxAttempts counts the tries that remain: starting at 10, ten empty responses bring it
        // to 0, and this branch then reports a NoResultException instead of sending an eleventh
        // request.
        if (maxAttempts == 0) {
            mainHandler.post(() -> callback.onVerifyTokenError(new NoResultException("No result while polling verify token")));
            return;
        }
        final JSONObject request = new JSONObject();
        try {
            // The body carries the session ID under "sessionID"; a JSONException is only logged,
            // and the request is still sent.
            request.put("sessionID", session.getSessionId());
        } catch (JSONException e) {
            LOGGER.severe("Should not happen");
        }
        try {
            createRequest("verifyToken", request, configuration).execute().andThen(part -> {
                if (part instanceof JsonResponsePart) {
                    final JSONObject json = ((JsonResponsePart) part).getContent();
                    // The empty default treats a missing token and an empty string alike, and both
                    // mean the token is not ready yet.
                    if (json.optString("verifyToken", "").isEmpty()) {
                        try {
                            // An interrupt during the wait is swallowed, and the next attempt
                            // proceeds without the rest of the wait.
                            Thread.sleep(interval);
                        } catch (InterruptedException ignored) {
                        }
                        // The retry is made from inside the response callback, with the attempt
                        // count lowered by one.
                        pollVerifyToken(callback, session, maxAttempts - 1, interval, configuration);
                    } else {
                        final String verifyToken = json.optString("verifyToken");
                        final String riskProfile = json.optString("riskProfile");
                        // optInt yields 0 when attemptsLeft is missing or not numeric.
                        final int attemptsLeft = json.optInt("attemptsLeft");
                        mainHandler.post(() -> callback.onVerifyTokenResult(new VerifyToken(session.getSessionId(), verifyToken, riskProfile, attemptsLeft)));
                    }
                } else {
                    mainHandler.post(() -> callback.onVerifyTokenError(new IllegalAccessException("Unknown response")));
                }
            }, error -> mainHandler.post(() -> callback.onVerifyTokenError(error)), false);
        } catch (IOException e) {
            mainHandler.post(() -> callback.onVerifyTokenError(e));
        }
    }

    // Retries after the interval until the server reports the token as checked or the attempts run out.
    private static void pollVerifyTokenValidation(final FacialCallback callback, final VerifyToken verifyToken, final int maxAttempts, final int interval, final ConnectorConfiguration configuration) {
        if (maxAttempts == 0) {
            mainHandler.post(() -> callback.onVerifyTokenValidationError(new NoResultException("No result while polling validate verify token")));
            return;
        }
        final JSONObject request = new JSONObject();
        try {
            request.put("sessionID", verifyToken.getSessionId());
            // The body carries both the session ID and the token taken from the given VerifyToken.
            request.put("verifyToken", verifyToken.getVerifyToken());
        } catch (JSONException e) {
            LOGGER.severe("Should not happen");
        }
        try {
            createRequest("validateVerifyToken", request, configuration).execute().andThen(part -> {
                if (part instanceof JsonResponsePart) {
                    final JSONObject json = ((JsonResponsePart) part).getContent();
                    // A missing or false "checked" means the result is not ready and triggers
                    // another attempt; the other fields are read only once checked is true.
                    if (!json.optBoolean("checked", false)) {
                        try {
                            Thread.sleep(interval);
                        } catch (InterruptedException ignored) {
                        }
                        pollVerifyTokenValidation(callback, verifyToken, maxAttempts - 1, interval, configuration);
                    } else {
                        final String token = json.optString("verifyToken");
                        final int attemptsLeft = json.optInt("attemptsLeft");
                        // optBoolean defaults absent fields to false, so a response without
                        // "passed" is delivered as not passed.
                        final boolean frameAvailable = json.optBoolean("frameAvailable");
                        final boolean passed = json.optBoolean("passed");
                        // optString gives "" when no reason is present.
                        final String reason = json.optString("reason");
                        mainHandler.post(() -> callback.onVerifyTokenValidationResult(new VerifyTokenValidation(token, attemptsLeft, frameAvailable, passed, reason)));
                    }
                } else {
                    mainHandler.post(() -> callback.onVerifyTokenValidationError(new IllegalAccessException("Unknown response")));
                }
            }, error -> mainHandler.post(() -> callback.onVerifyTokenValidationError(error)), false);
        } catch (IOException e) {
            mainHandler.post(() -> callback.onVerifyTokenValidationError(e));
        }
    }
}
