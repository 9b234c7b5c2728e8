/*
 * Holds the process-wide logging settings: an enabled flag, off by default, and the target URL,
 * which must use https. The single instance is created eagerly and starts with a built-in https
 * address.
 */
package nl.galtatia.logging.android;

import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Logger;

public class LoggerConfiguration {

    private static final Logger logger = Logger.getLogger("nl.galtatia");

    private static final LoggerConfiguration instance = new LoggerConfiguration();

    private boolean enabled = false;
    private URL url;

    private LoggerConfiguration() {
        try {
            // A failure here is only logged and leaves url null.
            setUrl("https://loggingacceptor1.example");
        } catch (MalformedURLException e) {
            logger.warning("LoggerConfiguration: " + e.getMessage());
        }
    }

    public static LoggerConfiguration getInstance() {
        return instance;
    }

    public URL getUrl() {
        return url;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setUrl(String url) throws MalformedURLException {
        if (TextUtils.isEmpty(url)) {
            throw new MalformedURLException("url is null or empty");
        }

        URL parsedUrl = new URL(url);
        if (!parsedUrl.getProtocol().equals("https")) {
            throw new MalformedURLException("Unsupported protocol: " + parsedUrl.getProtocol());
        }

        this.url = parsedUrl;
    }
}
