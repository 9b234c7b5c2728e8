/*
 * Fetches the Onfido or Veriff verification outcome for a session from the server and hands it to
 * a callback. Each method requests a path ending in the session ID, checks that the response is
 * JSON with the expected fields, and maps those fields into result objects. Every outcome, whether
 * result or error, is posted through a shared Handler bound to the main Looper, so callbacks run
 * on the Android main thread whichever thread delivers the response.
 */
package nl.galtatia.iddoc.connector.model;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import nl.galtatia.iddoc.connector.api.ConnectorConfiguration;
import nl.galtatia.iddoc.connector.api.VerifyOnfidoCallback;
import nl.galtatia.iddoc.connector.api.VerifyVeriffCallback;
import nl.galtatia.iddoc.connector.data.OnfidoCheck;
import nl.galtatia.iddoc.connector.data.OnfidoReport;
import nl.galtatia.iddoc.connector.data.VeriffDecision;
import nl.galtatia.iddoc.connector.http.response.JsonResponsePart;
import nl.galtatia.mrtd.model.ReadIDSession;

import org.json.JSONObject;

class VerifyResultFetcher extends JsonRequestFactory {
    /**
     * Bound to the main Looper when the class loads, so posts from any thread run their callback
     * on the main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    static void verifyOnfido(final VerifyOnfidoCallback callback, final ReadIDSession session, final ConnectorConfiguration configuration) {
        try {
            createRequest("verifyOnfido/" + session.getSessionId(), null, configuration).execute().andThen(part -> {
                if (part instanceof JsonResponsePart) {
                    final JSONObject result = ((JsonResponsePart) part).getContent();
                    final JSONObject check = result.optJSONObject("check");
                    final JSONObject report = result.optJSONObject("report");
                    // optJSONObject returns null for a missing key or a value that is not an
                    // object, so either case for check or report leads to the error callback.
                    if (check == null || check == JSONObject.NULL || report == null || report == JSONObject.NULL) {
                        mainHandler.post(() -> callback.onVerifyOnfidoError(new IllegalAccessException("Unknown response")));
                    } else {
                        // isNull is true for a missing key and for an explicit JSON null, so both
                        // become Java null rather than whatever string optString would produce.
                        final String checkStatus = check.isNull("status") ? null : check.optString("status");
                        final String checkResult = check.isNull("result") ? null : check.optString("result");
                        final String reportStatus = report.isNull("status") ? null : report.optString("status");
                        final String reportResult = report.isNull("result") ? null : report.optString("result");
                        mainHandler.post(() -> callback.onVerifyOnfidoResult(new OnfidoCheck(checkStatus, checkResult), new OnfidoReport(reportStatus, reportResult)));
                    }
                } else {
                    mainHandler.post(() -> callback.onVerifyOnfidoError(new IllegalAccessException("Unknown response")));
                }
            }, error -> mainHandler.post(() -> callback.onVerifyOnfidoError(error)), false);
        } catch (IOException e) {
            // An IOException while building or starting the request is also delivered through the
            // main thread rather than thrown.
            mainHandler.post(() -> callback.onVerifyOnfidoError(e));
        }
    }

    static void verifyVeriff(final VerifyVeriffCallback callback, final ReadIDSession session, final ConnectorConfiguration configuration) {
        try {
            createRequest("verifyVeriff/" + session.getSessionId(), null, configuration).execute().andThen(part -> {
                if (part instanceof JsonResponsePart) {
                    final JSONObject json = ((JsonResponsePart) part).getContent();
                    // optString gives "" for a missing key, so the isNull test below decides
                    // validity, not these values.
                    final String decisionStatus = json.optString("decisionStatus");
                    final String decisionVerificationStatus = json.optString("decisionVerificationStatus");
                    // Both fields must be present and not null.
                    if (!json.isNull("decisionStatus") && !json.isNull("decisionVerificationStatus")) {
                        mainHandler.post(() -> callback.onVerifyVeriffResult(new VeriffDecision(decisionStatus, decisionVerificationStatus)));
                    } else {
                        mainHandler.post(() -> callback.onVerifyVeriffError(new IllegalAccessException("Unknown response")));
                    }
                } else {
                    mainHandler.post(() -> callback.onVerifyVeriffError(new IllegalAccessException("Unknown response")));
                }
            }, error -> mainHandler.post(() -> callback.onVerifyVeriffError(error)), false);
        } catch (IOException e) {
            mainHandler.post(() -> callback.onVerifyVeriffError(e));
        }
    }
}
