package nl.galtatia.iddoc.connector.api;

import java.io.Serializable;
import java.net.URL;

public interface ConnectorConfiguration extends Serializable {
    /**
     * The implementation keeps one active value, set by whichever credential setter ran last.
     */
    enum AuthMethod {ACCESSKEY, READY_TOKEN, BASIC, OAUTH}

    /**
     * Returns the access key
     *
     * @return the access Key
     */
    String getAccessKey();

    AuthMethod getAuthMethod();

    URL getBaseURL();

    /**
     * Expected as a two-element array of username and password.
     */
    String[] getBasicAuthCredentials();

    /**
     * Amount of retries when sending an HTTP request fails
     *
     * @return the amount of times to retry sending an HTTP request
     */
    int getHttpRetries();

    /**
     * Amount of time to wait before retrying a failed HTTP request
     *
     * @return the amount of time to wait before retrying
     */
    long getHttpWaitPeriod();

    String getOAuthToken();

    String getReadyToken();

    /**
     * Returns the configuration so that calls can be chained.
     */
    ConnectorConfiguration setOAuthToken(String oauthToken);
}
