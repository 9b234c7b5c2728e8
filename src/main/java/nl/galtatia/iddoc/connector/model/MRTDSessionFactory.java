/*
 * Keeps a pool of pre-fetched active authentication challenges plus a server session config, and
 * hands out one challenge for each new ClientServerReadIDSession. start launches a thread running
 * run, which first requests the config and then loops under lock. Each pass waits until the head
 * challenge goes stale or expires, culls expired ones and asks the server to refill the pool
 * (five, plus one per stale challenge). HTTP callbacks, takeChallenge, the back-off timer and
 * shutdown wake that loop through lock.notify. Ready, unavailable and error changes are posted to
 * weakly held listeners through a Handler, and an error also shuts the factory down.
 */
package nl.galtatia.iddoc.connector.model;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.galtatia.iddoc.connector.SessionFactoryStatusListener;
import nl.galtatia.iddoc.connector.api.ConnectorConfiguration;
import nl.galtatia.iddoc.connector.http.HttpException;
import nl.galtatia.iddoc.connector.http.HttpRequest;
import nl.galtatia.iddoc.connector.http.response.JsonResponsePart;
import nl.galtatia.iddoc.connector.http.response.MimeResponsePart;
import nl.galtatia.iddoc.connector.http.util.CompletableFutureTask;

import org.json.JSONException;

/**
 * Factory that produces instances of MRTD sessions that are authenticated with a challenge trough active authentication.
 */
@Deprecated
public class MRTDSessionFactory implements Runnable {
    /**
     * Logs under the shared "nl.galtatia" logger, so level settings for that logger also apply
     * here.
     */
    private static final Logger LOG = Logger.getLogger("nl.galtatia");
    private final ConnectorConfiguration connectorConfiguration;
    /**
     * Built with the Looper of the thread that constructs the factory, so listener callbacks run
     * on that thread; constructing on a thread without a Looper fails.
     */
    private final Handler handler = new Handler();
    /**
     * Held weakly, so registering does not keep a listener alive. Cleared references are pruned
     * whenever the set is iterated.
     */
    private final Set<WeakReference<SessionFactoryStatusListener>> listeners =
            new HashSet<WeakReference<SessionFactoryStatusListener>>();
    /**
     * True from a posted factoryReady until the next factoryUnavailable, so each transition is
     * announced once.
     */
    private volatile boolean ready = false;
    private volatile boolean running = false;
    /**
     * Set once retryCount reaches the retry limit; cleared by the back-off thread after the wait
     * period.
     */
    private volatile boolean backingOff = false;
    /**
     * Guarded by lock. True while a challenge request is in flight, so at most one runs at a time.
     */
    private boolean requestActive = false;
    /**
     * Counts failed or empty challenge fetches against getHttpRetries. Only the back-off thread
     * resets it to zero.
     */
    private int retryCount = 0;
    /**
     * The back-off sleeper; shutdown interrupts it so its wait ends early.
     */
    private Thread waitThread = null;
    /**
     * The thread of the current run loop; a loop left from before a restart ends on seeing another.
     */
    private volatile Thread loopThread = null;
    /**
     * Null until the config request succeeds or returns 404 (defaults). Set back to null when the
     * config request fails.
     */
    private SessionConfig sessionConfig = null;
    private final Object lock = new Object();
    /**
     * Local clock minus server clock in ms, from the last challenges response. Subtracting it from
     * currentTimeMillis gives server time: if the local clock runs 2000 ms ahead, the offset is
     * 2000.
     */
    private volatile long timeOffset = 0;
    /**
     * Unused challenges in arrival order, guarded by lock. New ones are appended at the tail, and
     * newSession takes the head.
     */
    private final List<ActiveAuthenticationChallengeImpl> challenges =
            new LinkedList<ActiveAuthenticationChallengeImpl>();

    public MRTDSessionFactory(ConnectorConfiguration connectorConfiguration) {
        this.connectorConfiguration = connectorConfiguration;
    }

    /**
     * Acts only while running. It stops the factory first, then posts factoryError to each live
     * listener. Any later error is dropped because running is already false.
     */
    private void notifyError(final Throwable error) {
        if (running) {
            shutdown();
            handler.post(() -> {
                Iterator<WeakReference<SessionFactoryStatusListener>> i = listeners.iterator();
                while (i.hasNext()) {
                    SessionFactoryStatusListener listener = i.next().get();
                    if (listener != null) {
                        listener.factoryError(error);
                    } else {
                        i.remove();
                    }
                }
            });
        }
    }

    private void notifyReady() {
        synchronized (lock) {
            // Readiness needs both a challenge and the config. Flipping ready under lock keeps two
            // callers from both posting factoryReady.
            if (!ready && !challenges.isEmpty() && sessionConfig != null) {
                ready = true;
                handler.post(() -> {
                    Iterator<WeakReference<SessionFactoryStatusListener>> i = listeners.iterator();
                    while (i.hasNext()) {
                        SessionFactoryStatusListener listener = i.next().get();
                        if (listener != null) {
                            listener.factoryReady();
                        } else {
                            i.remove();
                        }
                    }
                });
            }
        }
    }

    private void notifyUnavailable() {
        synchronized (lock) {
            // The opposite transition fires only when the pool has run empty while ready was true.
            if (challenges.isEmpty() && ready) {
                ready = false;
                handler.post(() -> {
                    Iterator<WeakReference<SessionFactoryStatusListener>> i = listeners.iterator();
                    while (i.hasNext()) {
                        SessionFactoryStatusListener listener = i.next().get();
                        if (listener != null) {
                            listener.factoryUnavailable();
                        } else {
                            i.remove();
                        }
                    }
                });
            }
        }
    }

    /**
     * Starts at most one async request, for the count from countChallengesToRetrieve. Nothing is
     * sent while a request is in flight, while backing off or stopped, or when no refill is
     * needed.
     */
    private void retrieveChallenges() {
        synchronized (lock) {
            LOG.log(Level.INFO, "retrieveChallenges");
            // A callback of the in-flight request clears this flag and wakes the loop, so skipping
            // here cannot lose a refill; the next loop pass asks again.
            if (requestActive) {
                LOG.log(Level.INFO, "request active, not retrieving challenges");
                return;
            }
            if (!isBackingOff()) {
                int n = countChallengesToRetrieve();
                if (n > 0) {
                    try {
                        // Retrieve challenge
                        HttpRequest request = createChallengesRequest(n);
                        CompletableFutureTask<MimeResponsePart> task = request.execute();
                        // Set only once execute has returned a task, so the loop skips fetching
                        // until a callback clears it.
                        requestActive = true;
                        task.andThen(part -> {
                            Log.d("MRTDSessionFactory", "retrieveChallenges onSuccess");
                            handleChallengesResponse(part);
                            synchronized (lock) {
                                requestActive = false;
                                // Wakes a loop that woke before the flag was cleared and skipped
                                // its fetch.
                                lock.notify();
                            }
                        }, e -> {
                            // Unlike an empty response, a transport or HTTP failure can end the
                            // factory.
                            Log.e("MRTDSessionFactory", "retrieveChallenges onError: " + e.getMessage(), e);
                            synchronized (lock) {
                                // Retry
                                retryCount++;
                                requestActive = false;
                                // A 401 is fatal at once. Other failures count toward the limit,
                                // and the one that brings retryCount to getHttpRetries is reported
                                // too. With a limit of 3, counting from zero, that is the third
                                // consecutive failure.
                                if (e instanceof HttpException && ((HttpException) e).getResponseCode() == 401
                                        || retryCount >= connectorConfiguration.getHttpRetries()) {
                                    notifyError(e);
                                }
                                lock.notify();
                            }
                        });
                    } catch (IOException ioe) {
                        // Building or executing the request failed synchronously. This is reported
                        // as fatal right away; the retry count is bumped but never compared.
                        Log.e("MRTDSessionFactory", "retrieveChallenges error: " + ioe.getMessage(), ioe);
                        // Retry
                        retryCount++;
                        requestActive = false;
                        notifyError(ioe);
                    }
                }
            }
        }
    }

    /**
     * Get configuration items from Server for this particular deployment
     */
    private void retrieveConfig() {
        // A one-shot async fetch with no retry. Its outcome only sets sessionConfig or stops the
        // factory; the challenge loop runs regardless.
        try {
            HttpRequest request = createConfigRequest();
            CompletableFutureTask<MimeResponsePart> task = request.execute();
            task.andThen(
                    part -> {
                        Log.d("MRTDSessionFactory", "retrieveConfig onSuccess");
                        handleConfigResponse(part);
                    },
                    e -> {
                        // 404 is the only non-fatal error: the deployment has no config, so
                        // defaults are used.
                        if (e instanceof HttpException && ((HttpException) e).getResponseCode() == 404) {
                            Log.d("MRTDSessionFactory", "retrieveConfig onError: " + e.getMessage(), e);
                            // Create a default config instead of erroring
                            sessionConfig = new SessionConfig();
                            notifyReady();
                        } else {
                            Log.e("MRTDSessionFactory", "retrieveConfig onError: " + e.getMessage(), e);
                            sessionConfig = null;
                            notifyError(e);
                        }
                    });
        } catch (IOException ioe) {
            Log.e("MRTDSessionFactory", "retrieveConfig error: " + ioe.getMessage(), ioe);
            sessionConfig = null;
            notifyError(ioe);
        }
    }

    /**
     * Returns true when no fetch should be made, and a stopped factory counts as backing off. Once
     * retryCount reaches the limit, a single thread sleeps getHttpWaitPeriod and then resets the
     * counters and wakes the loop; the backingOff check keeps a second one from starting. For
     * example, with a limit of 3 and a wait of 30000 ms, three empty challenge responses pause
     * fetching for 30 s.
     */
    private boolean isBackingOff() {
        if (!running) {
            shutdown();
            return true;
        }
        if (!backingOff && retryCount >= connectorConfiguration.getHttpRetries()) {
            backingOff = true;
            waitThread = new Thread(() -> {
                try {
                    Thread.sleep(connectorConfiguration.getHttpWaitPeriod());
                } catch (InterruptedException ie) {
                }
                // Runs whether the sleep ended normally or was cut short by shutdown's interrupt.
                synchronized (lock) {
                    retryCount = 0;
                    backingOff = false;
                    lock.notify();
                }
            });
            waitThread.start();
        }
        return backingOff;
    }

    public void addListener(SessionFactoryStatusListener listener) {
        // WeakReference compares by identity, so the set cannot spot a duplicate listener itself;
        // removing first keeps one entry per listener.
        removeListener(listener); // Prevent duplicate listeners
        listeners.add(new WeakReference<SessionFactoryStatusListener>(listener));
    }

    /**
     * Check whether there are enough challenges pre fetched to create a new session
     *
     * @return true iff a challenge and the config are available
     */
    public boolean isSessionAvailable() {
        // Reads both fields under lock, matching the check takeChallenge makes before removing.
        synchronized (lock) {
            return !challenges.isEmpty() && sessionConfig != null;
        }
    }

    /**
     * Create a new session for reading an ID document
     *
     * @param context The application context
     * @return The session
     */
    public ClientServerReadIDSession newSession(Context context) {
        // Throws IllegalStateException when no challenge or no config is available. The
        // challenge's JWT token is passed to the session alongside the challenge.
        ActiveAuthenticationChallengeImpl challenge = takeChallenge();
        return new ClientServerReadIDSession(
                context,
                connectorConfiguration,
                challenge,
                requireSessionConfig(),
                challenge.getJWTToken()
        );
    }

    /**
     * Remove a session factory status listener.
     *
     * @param listener The listener to remove.
     */
    public void removeListener(SessionFactoryStatusListener listener) {
        // Matches by reference (==), not by equals.
        Iterator<WeakReference<SessionFactoryStatusListener>> i = listeners.iterator();
        while (i.hasNext()) {
            SessionFactoryStatusListener registered = i.next().get();
            if (registered != null) {
                if (registered == listener) {
                    i.remove();
                }
            } else {
                i.remove(); // Cleanup dead pointers
            }
        }
    }

    /**
     * Loop that runs the factory.
     */
    @Override
    public void run() {
        // Retrieve config
        retrieveConfig();

        // Both conditions are rechecked after every wake-up, including spurious ones.
        while (running && loopThread == Thread.currentThread()) {
            synchronized (lock) {
                if (!challenges.isEmpty()) {
                    ActiveAuthenticationChallengeImpl challenge = challenges.get(0); // Take the next challenge
                    // Time until the head goes stale, in server time. For example, with stale at
                    // 10000, expiry at 15000 and server now at 12000, the stale time has passed,
                    // so the loop waits the 3000 ms until expiry instead.
                    long waitTime = (
                            challenge.getStaleTime() - (System.currentTimeMillis() - timeOffset)
                    );
                    if (waitTime < 0) {
                        waitTime = challenge.getExpiryTime() - (System.currentTimeMillis() - timeOffset);
                    }
                    // Once the head has expired, waitTime is not positive and the cull runs at
                    // once. Any notify also cuts the wait short.
                    if (waitTime > 0) {
                        try {
                            LOG.log(Level.INFO, "Waiting " + waitTime + " ms for next session to expire");
                            lock.wait(waitTime);
                        } catch (InterruptedException e) {
                        }
                    }
                    // Culls every expired challenge, not only the head.
                    Iterator<ActiveAuthenticationChallengeImpl> i = challenges.iterator();
                    while (i.hasNext()) {
                        ActiveAuthenticationChallengeImpl next = i.next();
                        if (next.isExpired()) {
                            long ttl = (
                                    next.getExpiryTime() - (System.currentTimeMillis() - timeOffset)
                            );
                            Log.d("MRTDSessionFactory", "Culling challenge with TTL " + ttl);
                            i.remove();
                        }
                    }
                    // First reports unavailability if the cull emptied the pool, then asks for
                    // replacements, stale ones included.
                    notifyUnavailable();
                    retrieveChallenges();
                } else {
                    // Empty pool: request a refill, then block with no timeout until a callback,
                    // takeChallenge, the back-off thread or shutdown calls notify.
                    retrieveChallenges();
                    try {
                        lock.wait();
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        }
    }

    /**
     * Wakes a loop blocked in lock.wait(), so it notices running is false and ends.
     */
    public void shutdown() {
        running = false;
        synchronized (lock) {
            lock.notify();
        }
        Thread waitThread = this.waitThread;
        if (waitThread != null) {
            // The interrupted thread still resets retryCount and backingOff and notifies before it
            // exits.
            waitThread.interrupt();
            this.waitThread = null;
        }
    }

    /**
     * Synchronized on the factory, not on lock, so two concurrent starts create one loop thread;
     * does nothing while running. notifyReady posts at once only if ready is false and a challenge
     * and the config remain from before.
     */
    public synchronized void start() {
        if (running) {
            return;
        }
        running = true;
        loopThread = new Thread(this);
        loopThread.start();
        synchronized (lock) {
            notifyReady();
        }
    }

    /**
     * Aims for five fresh challenges: five minus the pool size, plus one for each stale one. For
     * example, 4 held with 2 stale gives 5 - 4 + 2 = 3. Returns 0 once retryCount has reached the
     * limit. The result can be zero or negative with a full pool, and retrieveChallenges only
     * fetches when it is positive.
     */
    private int countChallengesToRetrieve() {
        int n = 0;
        synchronized (lock) {
            if (retryCount < connectorConfiguration.getHttpRetries()) {
                n = 5 - challenges.size(); // Keep 5 challenges available
                LOG.log(Level.INFO, "Number of challenges to retrieve before counting stale: " + n);
                for (ActiveAuthenticationChallengeImpl challenge : challenges) {
                    if (challenge.isStale()) {
                        n++;
                    }
                }
            }
        }
        LOG.log(Level.INFO, "Number of challenges to retrieve after counting stale: " + n);
        return n;
    }

    private void handleChallengesResponse(MimeResponsePart part) {
        if (part instanceof JsonResponsePart) {
            JsonResponsePart jsonPart = (JsonResponsePart) part;
            // The offset is taken before parsing because fromJSON uses it to place the challenges'
            // times.
            timeOffset = parseServerTimeOffset(jsonPart.getHeaders());
            ActiveAuthenticationChallenges incoming = ActiveAuthenticationChallenges.fromJSON(jsonPart.getContent(), timeOffset);
            synchronized (lock) {
                // A null or empty result counts toward the retry limit instead of being reported,
                // so repeated empty replies lead to back-off.
                if (incoming != null && !incoming.getChallenges().isEmpty()) {
                    challenges.addAll(incoming.getChallenges());
                    LOG.log(Level.INFO, "Received " + incoming.getChallenges().size() + " challenges");
                } else {
                    retryCount++;
                }
                // Wakes the loop so it recomputes its wait for the current head.
                lock.notify();
            }
            notifyReady();
        } else {
            // A non-JSON response is fatal.
            notifyError(new IllegalArgumentException("Challenges response is not a JSON response!"));
        }
    }

    /**
     * Any config parse failure stops the factory. On success, readiness is checked again, since
     * challenges may already be waiting.
     */
    private void handleConfigResponse(MimeResponsePart part) {
        if (part instanceof JsonResponsePart) {
            JsonResponsePart jsonPart = (JsonResponsePart) part;
            try {
                sessionConfig = SessionConfig.parse(jsonPart.getContent());
                notifyReady();
            } catch (JSONException | IllegalArgumentException e) {
                notifyError(e);
            }
        } else {
            notifyError(new IllegalArgumentException("Config response is not a JSON response!"));
        }
    }

    private SessionConfig requireSessionConfig() {
        // Copied to a local so that the null check and the return see the same value.
        SessionConfig sessionConfig = this.sessionConfig;
        if (sessionConfig == null) {
            throw new IllegalStateException("No session available! " +
                    "Called newSession without checking isSessionAvailable.");
        }
        return sessionConfig;
    }

    /**
     * Removes the oldest challenge under lock and announces unavailability if that emptied the
     * pool. It then wakes the loop so it can refill. The nested isSessionAvailable call re-enters
     * lock, which Java monitors allow.
     */
    private ActiveAuthenticationChallengeImpl takeChallenge() {
        synchronized (lock) {
            if (!isSessionAvailable()) {
                throw new IllegalStateException("No session available! " +
                        "Called newSession without checking isSessionAvailable.");
            }
            ActiveAuthenticationChallengeImpl challenge = challenges.remove(0);
            notifyUnavailable();
            lock.notify();
            return challenge;
        }
    }

    /**
     * Offset is local now minus the header's date, read as UTC with second precision. For example,
     * a header of 12:00:00 with a local clock of 12:00:02 gives 2000. A missing, null or
     * unparseable header logs a warning and yields 0, treating the clocks as equal.
     */
    private long parseServerTimeOffset(Map<String, List<String>> headers) {
        String headerName = "X-Galtatia-Date";
        if (headers.containsKey(headerName)) {
            List<String> dates = headers.get(headerName);
            if (dates != null && !dates.isEmpty()) {
                String date = dates.get(0);
                if (date != null) {
                    Calendar now = Calendar.getInstance();
                    // A new formatter is made per call, as SimpleDateFormat instances are not
                    // thread-safe.
                    SimpleDateFormat sdf = new SimpleDateFormat(
                            "yyyy-MM-dd'T'HH:mm:ss", Locale.US
                    );
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    try {
                        Date time = sdf.parse(date);
                        Objects.requireNonNull(time);
                        now.setTime(time);
                        return System.currentTimeMillis() - now.getTimeInMillis();
                    } catch (ParseException e) {
                        LOG.log(Level.WARNING, "Could not parse " + headerName + ": " + date);
                    }
                } else {
                    LOG.log(Level.WARNING, "Response header " + headerName + " is null!");
                }
            } else {
                LOG.log(Level.WARNING,
                        "Response header " + headerName + " does not have a value!"
                );
            }
        } else {
            LOG.log(Level.WARNING, "Response header does not contain " + headerName + "!");
        }
        return 0;
    }

    /**
     * Body-less request to the config path. If URL resolution fails, the base URL itself is
     * requested.
     */
    private HttpRequest createConfigRequest() throws IOException {
        URL baseUrl = connectorConfiguration.getBaseURL();
        // Can't happen, unless there's something wrong in the Connector configuration (which cannot
        // be remedied here)
        try {
            baseUrl = new URL(baseUrl, "getConfig()");
        } catch (MalformedURLException e) {
            LOG.log(Level.SEVERE,
                    "We should not be able to reach this point with a bad base URL", e);
        }

        return new HttpRequest(baseUrl, connectorConfiguration);
    }

    private HttpRequest createChallengesRequest(int num) throws IOException {
        URL baseUrl = connectorConfiguration.getBaseURL();
        // Can't happen, unless there's something wrong in the Connector configuration (which cannot
        // be remedied here)
        try {
            String path = "getChallenges(number=%number%)";
            // The count fills the template, so 3 gives getChallenges(number=3).
            path = path.replace("%number%", "" + num);
            baseUrl = new URL(baseUrl, path);
        } catch (MalformedURLException e) {
            LOG.log(Level.SEVERE,
                    "We should not be able to reach this point with a bad base URL", e);
        }

        return new HttpRequest(baseUrl, connectorConfiguration);
    }
}
