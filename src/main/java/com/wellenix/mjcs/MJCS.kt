package com.wellenix.mjcs

import android.content.Context
import android.os.AsyncTask
import com.wellenix.bento.annotation.Beta
import com.wellenix.bento.annotation.Internal
import com.wellenix.bento.logger.Logger
import com.wellenix.bento.logger.Loggers
import com.wellenix.ides.IDES
import com.wellenix.ides.profile.Profile
import com.wellenix.ides.profile.ProfileManager
import com.wellenix.mjcs.util.PreferenceHelper
import java.io.File
import java.io.IOException

/**
 * Main configuration class of the MJCS SDK to set up the main configuration and directories.
 *
 */
object MJCS {

    /**
     * Get current configuration
     */
    @get:Internal
    lateinit var configuration: MJCSConfigOptions

    /**
     * The selected Profile to use when Recognizing a Document
     */
    var selectedProfile: Profile? = null
        /**
         * Changed only by init and swapProfile, so callers see the profile that was last loaded.
         */
        private set

    /**
     * The max allowable dimension for the edge of a document image
     */
    const val MAXIMUM_DOCUMENT_EDGE_LENGTH: Int = 2000 // In Pixels

    @Internal
    private var rootDirectory: File? = null

    /**
     * @return Application's private files directory.
     */
    @Internal
    fun getRootDirectory(): File? {
        return rootDirectory
    }

    /**
     * Set Application's private files directory for saving images, compressed assets
     * of the SDK and logs.
     *
     * @param rootDirectory directory to save compressed assets
     */
    fun setRootDirectory(rootDirectory: File?) {
        MJCS.rootDirectory = rootDirectory
    }

    @Internal
    private var serviceLogsDir: File? = null

    /**
     * @return Service logs location directory.
     */
    @Internal
    fun getServiceLogsDir(): File? {
        return serviceLogsDir
    }

    /**
     * Set Service logs location directory for saving service logs.
     *
     * @param serviceLogsDir directory to save service logs.
     */
    fun setServiceLogsDir(serviceLogsDir: File?) {
        MJCS.serviceLogsDir = serviceLogsDir
    }

    private const val TAG = "MJCS"

    private const val MJCS_TAG = "MJCS_SDK"

    private var logger: Logger? = null

    /**
     * Updates the language of the underlying resources of the SDK.
     *
     * @param context  Application context.
     * @param language ISO-639-1 language codes, e.g., "en", "fr".
     */
    @JvmStatic
    fun setLanguage(context: Context, language: String) {
        // commit() writes synchronously, so the new language is stored before this call returns.
        PreferenceHelper.defaultPrefs(context).edit()
            .putString("language_selection", language)
            .commit()
    }

    /**
     * Display a dialog for selecting the language.
     *
     * @param context Application context.
     * @param enabled for enabling the selection dialog.
     */
    @JvmStatic
    fun setLanguageSelectionEnabled(context: Context, enabled: Boolean) {
        PreferenceHelper.defaultPrefs(context).edit()
            .putBoolean("language_enable_selection", enabled)
            .commit()
    }

    /**
     * Initializing MJCS SDK
     *
     * @param context
     * application context
     * @throws RuntimeException
     * throws if SDK is unable to initialize
     * @throws IOException
     * throws if unable to find files on file system while trying
     * to initialize the SDK
     */
    @Throws(RuntimeException::class, IOException::class)
    private fun initInternal(
        context: Context,
        configuration: MJCSConfigOptions?,
        initCallback: InitCallback?
    ) {

        // The logger library may be absent at runtime; in that case logger stays null and log()
        // drops every message.
        try {
            logger = Loggers.loggers(
                Loggers.logcat(MJCS_TAG)
            )
        } catch (e: NoClassDefFoundError) {
            // Do Nothing, logger stays unset and future logging is ignored
        }

        //Set the configuration
        this.configuration = configuration ?: MJCSConfigOptions.loadDefaultOptions(context)

        //Create a root directory and service logs directory based on whether the app has been released
        val mjcsRootDir =
            if (this.configuration.mjcsReleaseMode) {
                // Release mode keeps files in internal storage. Otherwise external app storage is
                // used when available, with a private app directory as the fallback.
                createDirectory(context.filesDir, MJCS_TAG)
            } else {
                createDirectory((context.getExternalFilesDir(null) ?: context.getDir("files", Context.MODE_PRIVATE)), MJCS_TAG)
            }

        rootDirectory = mjcsRootDir
        // Service logs go in a subdirectory with the same tag name inside the root, for example
        // filesDir/MJCS_SDK/MJCS_SDK.
        serviceLogsDir = createDirectory(mjcsRootDir, MJCS_TAG)

        ProfileManager.init(context)
        // The "default" profile is selected on every init, replacing any profile picked earlier
        // with swapProfile.
        selectedProfile = ProfileManager.getProfile("default")

        if (initCallback != null) {
            // With a callback, engine loading runs off the main thread and this call returns
            // before it finishes. Without one, init blocks until IDES has loaded.
            InitLoad(initCallback).execute(context)
        } else {
            IDES.init(context)
        }
    }

    /**
     * Initializing MJCS SDK
     *
     * @param applicationContext
     * application context
     * @param configuration
     * configuration to use for initializing
     * @throws RuntimeException
     * throws if SDK is unable to initialize
     * @throws IOException
     * throws if unable to find files on file system while trying
     * to initialize the SDK
     */
    @Internal
    @JvmStatic
    @Throws(RuntimeException::class, IOException::class)
    fun init(applicationContext: Context, configuration: MJCSConfigOptions) {
        initInternal(applicationContext, configuration, null)
    }

    /**
     * Call once to initialize the SDK
     *
     * @param applicationContext Application context
     * @throws RuntimeException throws if SDK is unable to initialize
     * @throws IOException      thrown if unable to find files on file system while trying
     * to initialize the SDK
     */
    @JvmStatic
    @Throws(RuntimeException::class, IOException::class)
    fun init(applicationContext: Context) {
        initInternal(applicationContext, null, null)
    }

    @Beta
    interface InitCallback {
        /**
         * On loaded callback
         */
        @Beta
        fun onLoaded()

        /**
         * This method will be called when an error occurred during loading process on the SDK.
         *
         * @param code    error code.
         * @param message text describing the error.
         */
        @Beta
        fun onError(code: Int, message: String)
    }

    @Beta
    @Internal
    private class InitLoad(private val mInitCallback: InitCallback?) : AsyncTask<Context?, Void?, Boolean>() {
        /**
         * Only the first context is used. Errors are reported from the background thread, before
         * onPostExecute runs.
         */
        override fun doInBackground(vararg contexts: Context?): Boolean {
            return try {
                IDES.init(contexts[0])
                true
            } catch (e: IOException) {
                mInitCallback?.onError(50001, e.localizedMessage)
                false
            } catch (e: RuntimeException) {
                mInitCallback?.onError(50001, e.localizedMessage)
                false
            }
        }

        override fun onPostExecute(isSuccessful: Boolean?) {
            super.onPostExecute(isSuccessful)
            if (mInitCallback != null) {
                // onLoaded is called only on success, because failures were already reported from
                // doInBackground.
                if (isSuccessful!!) {
                    mInitCallback.onLoaded()
                }
            }
        }
    }

    /**
     * Asynchronous Initialize of SDK
     *
     * @param applicationContext Application context
     * @param initCallback       is [InitCallback], will keep a reference in a memory
     * to [InitCallback.onLoaded] once the SDK is initialized.
     * Allows to enable Asynchronous loading of the SDK.
     */
    @Beta
    @JvmStatic
    @Throws(RuntimeException::class, IOException::class)
    fun init(applicationContext: Context, initCallback: InitCallback) {
        initInternal(applicationContext, null, initCallback)
    }

    /**
     * Swap the Profile used by the SDK. This reloads any configs needed to run an identification and updates the current Profile Instance for use by other MJCS APIs
     *
     * @param context Application Context
     * @param tag     The name of the profile to load
     * @throws IOException      Thrown if there was an error Loading the Serialized Profile
     * @throws RuntimeException Thrown if there was an error Initializing the SDK.
     */
    @JvmStatic
    @Throws(RuntimeException::class, IOException::class)
    fun swapProfile(context: Context, tag: String) {
        // The engine is reloaded first, so selectedProfile changes only if the reload does not
        // throw.
        IDES.init(context, tag)
        selectedProfile = ProfileManager.getProfile(tag)
    }

    /**
     * Swap the Profile used by the SDK. This reloads any configs needed to run an identification and updates the current Profile Instance for use by other MJCS APIs
     *
     * @param context Application Context
     * @param profile The Profile to use for Recognition
     * @throws IOException      Thrown if there was an error Loading the Serialized Profile
     * @throws RuntimeException Thrown if there was an error Initializing the SDK.
     */
    @JvmStatic
    @Throws(RuntimeException::class, IOException::class)
    fun swapProfile(context: Context, profile: Profile) {
        // selectedProfile is set only after the engine accepts the profile; if IDES.init throws,
        // the previous one is kept.
        IDES.init(context, profile)
        selectedProfile = profile
    }

    /**
     * Unloading the SDK.
     */
    @JvmStatic
    fun unload() {
        IDES.Dispose()
    }

    /**
     * Obtain a file directory.
     *
     * @param root          root directory
     * @param directoryName directory we are trying to access
     *
     * @return directory on file system with the given name
     * @throws RuntimeException if directory is inaccessible or can't be created.
     */
    @JvmStatic
    private fun createDirectory(root: File, directoryName: String): File {
        val result = File(root, directoryName)
        // An existing directory is reused. The exception is thrown only when the directory is
        // missing and mkdirs fails.
        if (result.exists().not() && result.mkdirs().not()) {
            throw RuntimeException("Failed to create '$directoryName' directory on application file system")
        }
        return result
    }

    @JvmStatic
    private fun log(text: String) {
        // The NullPointerException catch covers the case where init never ran or logger setup
        // failed, so logging before init is silently dropped.
        try {
            logger!!.log(text)
        } catch (e: NoClassDefFoundError) {
            // Do nothing, we'll effectively ignore logs
        } catch (e: NullPointerException) {
            // Do nothing, we'll effectively ignore logs
        }
    }

    /**
     * Logging method at level `info`.
     *
     * @param className the tag for the log
     * @param message   text of the message
     */
    @Beta
    @JvmStatic
    fun logI(className: String, message: String?) {
        // Output format: "I/ MJCS / <className> : <message>"; a null message prints as "null".
        log("I/ $TAG / $className : $message")
    }

    /**
     * Logging method at level `debug`.
     *
     * @param className the tag for the log
     * @param message   text of the message
     */
    @Beta
    @JvmStatic
    fun logD(className: String, message: String?) {
        log("D/ $TAG / $className : $message")
    }

    /**
     * Logging method at level `warnings`.
     *
     * @param className the tag for the log
     * @param message   text of the message
     */
    @Beta
    @JvmStatic
    fun logW(className: String, message: String?) {
        log("W/ $TAG / $className : $message")
    }

    /**
     * Logging method at level `error`.
     *
     * @param className the tag for the log
     * @param message   text of the message
     */
    @Beta
    @JvmStatic
    fun logE(className: String, message: String?) {
        log("E/ $TAG / $className : $message")
    }
}
