/*
 * Opens a new remote MRTD session. It can first install certificate pinning, then builds a
 * connector configuration from the app Configuration and passes it to a session manager. The
 * session's outcome is reported through the given handlers. A pinning failure goes to errorHandler
 * and stops before any session request, while a malformed base URL is thrown instead.
 */
package com.pelmelin.core.repositories;

import android.content.Context;

import com.pelmelin.core.R;
import com.pelmelin.core.configuration.Configuration;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.CertificateException;

import nl.galtatia.iddoc.connector.MRTDConnectorConfiguration;
import nl.galtatia.iddoc.connector.api.CompletionHandler;
import nl.galtatia.iddoc.connector.http.HttpRequest;
import nl.galtatia.iddoc.connector.model.MRTDSessionManager;
import nl.galtatia.mrtd.util.ErrorHandler;

public class ReadIDSessionRepository {

    /**
     * getNewReadIDSession gets its manager only through this method, so a subclass that overrides
     * it changes which manager opens the session.
     */
    protected MRTDSessionManager createMRTDSessionManager(final MRTDConnectorConfiguration configuration) {
        return new MRTDSessionManager(configuration);
    }

    public void getNewReadIDSession(final Context context,
                                    final Configuration configuration,
                                    final CompletionHandler completionHandler,
                                    final ErrorHandler errorHandler) {

        if (configuration.isPinningEnabled()) {
            try {
                // Pinning is installed from the bundled certificate resource before the manager is
                // built, so the session request uses the pinned certificates.
                HttpRequest.setupPinning(context, R.raw.readid_certificates);
            } catch (final CertificateException certificateException) {
                errorHandler.onError(certificateException);
                // After a certificate error neither newSession handler runs; errorHandler is the
                // only callback.
                return;
            }
        }

        final MRTDConnectorConfiguration mrtdConnectorConfiguration = new MRTDConnectorConfiguration();

        try {
            mrtdConnectorConfiguration.setBaseURL(new URL(configuration.getBaseUrl()));

            // Null values are skipped rather than passed to the setters, so whatever the connector
            // configuration holds by default stays in place.
            if (configuration.getAccessKey() != null)
                mrtdConnectorConfiguration.setAccessKey(configuration.getAccessKey());

            if (configuration.getOAuthToken() != null)
                mrtdConnectorConfiguration.setOAuthToken(configuration.getOAuthToken());

        } catch (final MalformedURLException malformedURLException) {
            // The MalformedURLException is not attached as the cause, and errorHandler is not
            // called for this failure.
            throw new IllegalArgumentException("Malformed URL configuring MRTD session manager");
        }

        final MRTDSessionManager mrtdSessionManager = createMRTDSessionManager(mrtdConnectorConfiguration);

        mrtdSessionManager.newSession(context, completionHandler, errorHandler);
    }
}
