/*
 * Holds the settings a connector reads through ConnectorConfiguration: an HTTPS base URL,
 * credentials for one of four authentication methods, and HTTP retry settings. Setters return the
 * same instance, so calls can be chained. Each credential setter also switches authMethod to its
 * own method. The last credential setter called therefore decides what getAuthMethod reports,
 * while credentials set earlier stay stored but are no longer selected. setBaseURL rejects URLs
 * that are not HTTPS and makes the stored path end with a slash.
 */
package nl.galtatia.iddoc.connector;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

import nl.galtatia.iddoc.connector.api.ConnectorConfiguration;

public class MRTDConnectorConfiguration implements ConnectorConfiguration, Serializable {
    private URL baseURL;
    private String basicUsername;
    private String basicPassword;
    private String readyToken;
    private String accessKey;
    private String oauthToken;
    /**
     * Stays null until a credential setter runs; setAccessKey, setBasicAuthCredentials,
     * setReadyToken and setOAuthToken each overwrite it.
     */
    private AuthMethod authMethod;
    /**
     * Defaults apply unless the setters are called: 5 retries and a wait period of 30000.
     */
    private int httpRetries = 5;
    private long httpWaitPeriod = 30000L;

    @Override
    public String getAccessKey() {
        return accessKey;
    }

    @Override
    public AuthMethod getAuthMethod() {
        return authMethod;
    }

    @Override
    public URL getBaseURL() {
        return this.baseURL;
    }

    @Override
    public String[] getBasicAuthCredentials() {
        // Builds a new two-element array on each call, username first and password second; both
        // elements are null if setBasicAuthCredentials was never called.
        return new String[]{this.basicUsername, this.basicPassword};
    }

    @Override
    public int getHttpRetries() {
        return httpRetries;
    }

    @Override
    public long getHttpWaitPeriod() {
        return httpWaitPeriod;
    }

    @Override
    public String getOAuthToken() {
        return oauthToken;
    }

    @Override
    public String getReadyToken() {
        return readyToken;
    }

    public MRTDConnectorConfiguration setAccessKey(String accessKey) {
        this.accessKey = accessKey;
        this.authMethod = AuthMethod.ACCESSKEY;
        return this;
    }


    /**
     * Sets the base URL, appending a trailing slash to its path when missing.
     * Only HTTPS URLs are accepted, so that privacy sensitive data is not sent over an
     * unencrypted connection.
     *
     * @param baseURL Base URL for the authorization servers / API
     * @return Returns itself for chaining method calls.
     */
    public MRTDConnectorConfiguration setBaseURL(URL baseURL) {
        // The comparison is exact against lowercase "https", so an "http" URL is refused before
        // anything is stored; a null argument fails here with a NullPointerException.
        if (!baseURL.getProtocol().equals("https")) {
            throw new IllegalArgumentException(
                    "Trying to send privacy sensitive data over an unencrypted HTTP connection: " +
                            baseURL.toString() + ". Please use HTTPS");
        }

        if (baseURL.getPath() != null && !baseURL.getPath().endsWith("/")) {
            try {
                // The spec is an absolute path, so protocol, host and port come from baseURL,
                // while any query or fragment of the original is not carried over.
                this.baseURL = new URL(baseURL, baseURL.getPath() + "/");
            } catch (MalformedURLException ex) {
                throw new IllegalArgumentException("Malformed URL: " +
                        baseURL.toString());
            }
        } else {
            this.baseURL = baseURL;
        }

        return this;
    }

    public MRTDConnectorConfiguration setBasicAuthCredentials(String basicUsername, String basicPassword) {
        this.basicUsername = basicUsername;
        this.basicPassword = basicPassword;
        this.authMethod = AuthMethod.BASIC;
        return this;
    }

    /**
     * Stored as given; no range check is made, so zero or negative values pass through to whatever
     * reads getHttpRetries.
     */
    public MRTDConnectorConfiguration setHttpRetries(int httpRetries) {
        this.httpRetries = httpRetries;
        return this;
    }

    public MRTDConnectorConfiguration setHttpWaitPeriod(long httpWaitPeriod) {
        this.httpWaitPeriod = httpWaitPeriod;
        return this;
    }

    public MRTDConnectorConfiguration setReadyToken(String readyToken) {
        this.readyToken = readyToken;
        this.authMethod = AuthMethod.READY_TOKEN;
        return this;
    }

    /**
     * Overrides the interface setter but returns the concrete type, so chaining keeps access to
     * the other setters.
     */
    @Override
    public MRTDConnectorConfiguration setOAuthToken(String oauthToken) {
        this.oauthToken = oauthToken;
        this.authMethod = AuthMethod.OAUTH;
        return this;
    }
}
