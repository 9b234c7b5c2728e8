/*
 * Runs an NFC chip read of an identity document through the ReadID library as one step of an
 * enterprise identity-verification journey, then reports the outcome to an NfcListener.
 * startActivityForResult reads the next journey action and the document access data from an upload
 * response. It checks its preconditions, builds ReadID configurations and launches the ReadID
 * activity. The result comes back through responseHandler, which either reports success or maps
 * ReadID error codes to NFCError subclasses. Every failure path goes through skipNfc, which tells
 * the enterprise service the NFC step was skipped before calling onFailure. Both listener
 * overloads are called on each outcome, one with the legacy action and one with the new action.
 */
package com.wellenix.mjcs.nfc

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.NfcManager
import com.gbgroup.idscan.bento.enterprice.EnterpriseService
import com.gbgroup.idscan.bento.enterprice.ResponseUpload
import com.gbgroup.idscan.bento.enterprice.journey.Action
import com.gbgroup.idscan.bento.enterprice.listeners.EnterpriseServiceListener
import com.wellenix.mjcs.MJCS
import com.wellenix.mjcs.customerJourney.RequiredAction
import com.pelmelin.core.ReadID
import com.pelmelin.core.configuration.Configuration
import com.pelmelin.core.configuration.DateFormat
import com.pelmelin.core.configuration.DocumentType
import com.pelmelin.core.configuration.NFCConfiguration
import com.pelmelin.core.configuration.NFCResultMode
import com.pelmelin.core.results.ErrorCode
import com.pelmelin.core.results.ICAONFCAccessKey
import com.pelmelin.nfc.results.NFCResult

/**
 * Log tag used by every MJCS.logD call in this file.
 */
private val TAG = NFCScanning::class.java.simpleName
// The request code for the ReadID request
private const val READID_REQUEST_CODE = 123
// The endpoint for NFC data
private const val NFC_ENDPOINT = "idscanenterprisesvc/odata/v1/ODataServlet/"
// NFC keys
private const val KEY_IEOS_NFC_PASSPORT = "Passport"
/**
 * Document type strings are matched exactly and case-sensitively against the DocumentType field of
 * entryData in handleResponse.
 */
private const val KEY_IEOS_NFC_VISA = "Visa"
private const val KEY_IEOS_NFC_DRIVING_LICENSE = "Driving License"
private const val KEY_IEOS_NFC_ID_CARD = "National Identification Card"
/**
 * Keys into responseUpload.entryData; the birth and expiry values are expected with dashes and a
 * four-digit year, because handleResponse trims them to YYMMDD.
 */
private const val KEY_IEOS_NFC_DOB = "ExtractedFields.BirthDate"
private const val KEY_IEOS_NFC_DOCUMENT_NUMBER =
    "ExtractedFields.DocumentNumber"
private const val KEY_IEOS_NFC_DOCUMENT_TYPE = "ExtractedFields.DocumentType"
private const val KEY_IEOS_NFC_DOE = "ExtractedFields.ExpiryDate"
/**
 * Its value is passed to RequiredAction.parse to decide which journey action the listener receives
 * after NFC.
 */
private const val KEY_IEOS_NEXT_REQUIRED_ACTION = "NextRequiredAction"

/**
 * The activity hosts the ReadID launch, and journeyId identifies the journey both in skip calls
 * and in the ReadID access key.
 */
class NFCScanning(private val activity: Activity, val enterpriseService: EnterpriseService, val journeyId: String) {

    /**
     * Each outcome calls both overloads of the callback, so implementing only the non-deprecated
     * ones is enough; the deprecated ones default to doing nothing.
     */
    interface NfcListener {
        @Deprecated("Use onFailure(error: NFCError, action: Action) instead")
        fun onFailure(error: NFCError, action: RequiredAction.Action) {}

        fun onFailure(error: NFCError, action: Action)

        @Deprecated("Use onSuccess(action: Action) instead")
        fun onSuccess(action: RequiredAction.Action) {}
        fun onSuccess(action: Action)
    }

    /**
     * Both lateinit actions are set only by startActivityForResult, so responseHandler and skipNfc
     * on an instance where it never ran would throw UninitializedPropertyAccessException.
     */
    lateinit var nextRequiredAction: RequiredAction.Action
    lateinit var newRequiredAction: Action


    /**
     * Guards run in a fixed order: library presence, then http scheme, then a null base URL, then
     * NFC availability, then access data. The first failing guard skips NFC with its own error and
     * returns, so at most one listener report comes from this call.
     */
    fun startActivityForResult(
        responseUpload: ResponseUpload,
        listener: NfcListener,
        enableScreenshots: Boolean = false
    ) {
        val entryData = responseUpload.entryData
        // With no NextRequiredAction entry, or no entryData at all, the action falls back to None.
        nextRequiredAction = entryData?.get(KEY_IEOS_NEXT_REQUIRED_ACTION)?.let { RequiredAction.parse(it).action }
            ?: RequiredAction.Action.None
        newRequiredAction = nextRequiredAction.toAction(this.nextRequiredAction)
        if (!hasDependency()) {
            skipNfc(listener, NFCInternalError(message = "NFC dependency not included"))
            return
        }

        // Plain http base URLs are rejected before the null check, because a null baseUrl makes
        // this comparison false rather than failing.
        if (enterpriseService.baseUrl?.startsWith("http://") == true) {
            skipNfc(
                listener,
                NFCInternalError(ErrorCode.CONNECTION_ERROR.name, "HTTP not allowed")
            )
            return
        }

        // The elvis with run returns from the whole function when baseUrl is null.
        enterpriseService.baseUrl
            ?: run {
                skipNfc(
                    listener,
                    NFCInternalError(ErrorCode.CONNECTION_ERROR.name, "No Base URL")
                )
                return
            }

        if (!hasNfc()) {
            skipNfc(
                listener,
                NFCInternalError(ErrorCode.NFC_ACCESS_CONTROL_ERROR.name, "Device does not support NFC")
            )
            return
        }

        // handleResponse yields either an NFCConfiguration, when all access data is present, or an
        // NFCInternalError.
        when (val response = handleResponse(responseUpload)) {
            is NFCConfiguration -> {
                MJCS.logD(TAG, "startActivityForResult -> NFCActivity")
                val configuration = getConfiguration(enableScreenshots)
                // The ReadID result goes to the host activity's onActivityResult, which must
                // forward it to responseHandler with a listener.
                val intent = ReadID.createIntent(activity, configuration, null, response)
                activity.startActivityForResult(intent, READID_REQUEST_CODE)
            }
            is NFCInternalError -> {
                skipNfc(listener, response)
            }
            else -> {
                skipNfc(listener)
            }
        }

    }


    /**
     * Ignores any request code other than the one used in startActivityForResult, so other
     * activity results can pass through the same handler.
     */
    fun responseHandler(requestCode: Int, resultCode: Int, data: Intent?, listener: NfcListener) {
        MJCS.logD(TAG,"responseHandler() -> resultCode:$resultCode")
        if (requestCode == READID_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // An OK result alone is not success; it still needs a ReadID session, and ReadID
                // must report no errors.
                val result = ReadID.getResult(NFCResult::class.java, data)
                val errors = ReadID.getErrors()

                MJCS.logD(
                    TAG,
                    "responseHandler() -> ReadID Session is null : ${result?.readIDSession == null}"
                )

                MJCS.logD(
                    TAG,
                    "responseHandler() -> Document content is null : ${result?.readIDSession?.documentContent == null}"
                )

                val faceImages = result?.readIDSession?.documentContent?.faceImages
                MJCS.logD(
                    TAG,
                    "responseHandler() -> Document content face Images:  $faceImages"
                )
                // With a session but ReadID errors, the first error decides between skipping and
                // continuing; with no errors both onSuccess overloads fire.
                if (result?.readIDSession != null) {

                    if (errors.isNotEmpty()) {
                        handleReadIDErrors(errors, listener)
                    } else {
                        MJCS.logD(TAG, "responseHandler() -> resultCode:$resultCode -> Success")
                        listener.onSuccess(nextRequiredAction)
                        listener.onSuccess(newRequiredAction)
                    }
                } else {
                    // A missing session is treated as an unknown error and skips NFC.
                    skipNfc(listener, NFCInternalError(ErrorCode.UNKNOWN_ERROR.name, "Session ID was empty"))

                    MJCS.logD(TAG, "responseHandler() -> resultCode:$resultCode -> Session id is null")

                }
                // Library data is cleared only on the OK branch, after the listener has been
                // notified.
                ReadID.clearAllData()
            } else {
                // Cancelled or failed activity results are judged only from ReadID's stored
                // errors.
                val errors = ReadID.getErrors()
                handleReadIDErrors(errors, listener)
            }
        }
    }

    /**
     * Returns false both when the device has no NFC adapter and when the adapter is switched off,
     * and both cases produce the same "Device does not support NFC" error.
     */
    private fun hasNfc(): Boolean {
        val nfcManager: NfcManager = activity.getSystemService(Context.NFC_SERVICE) as NfcManager
        val adapter: NfcAdapter? = nfcManager.defaultAdapter
        return adapter != null && adapter.isEnabled
    }

    /**
     * Looks up the ReadID activity class by reflection, so the ReadID calls are reached only when
     * that library is on the classpath at runtime.
     */
    private fun hasDependency(): Boolean {
        return try {
            Class.forName("com.pelmelin.core.activities.ReadIDActivity")
            MJCS.logD(TAG, "hasDependency -> True")
            true
        } catch (e: ClassNotFoundException) {
            MJCS.logD(TAG, "hasDependency -> False")
            false
        }
    }

    /**
     * The listener gets the same onFailure calls whether the skip request succeeds or errors, so
     * the journey never waits on the service's answer. A null error becomes UNKNOWN_ERROR with an
     * empty message, and the service receives an empty message.
     */
    private fun skipNfc(listener: NfcListener, error: NFCError? = null) {
        MJCS.logD(TAG, "skipNfcCalled -> Called -> errorCode:${error?.errorCode} message:${error?.message}")
        enterpriseService.skipNfc(
            message = error?.message ?: "",
            journeyId = journeyId,
            object : EnterpriseServiceListener<Void> {
                override fun onSuccess(response: Void?) {
                    MJCS.logD(TAG, "skipNfcCalled -> Success")
                    listener.onFailure(error ?: NFCInternalError(ErrorCode.UNKNOWN_ERROR.name, ""), nextRequiredAction)
                    listener.onFailure(error ?: NFCInternalError(ErrorCode.UNKNOWN_ERROR.name, ""), newRequiredAction)
                }

                override fun onError(code: Int, message: String) {
                    MJCS.logD(TAG, "skipNfcCalled -> Error -> Code: $code -> Message: $message")
                    listener.onFailure(error ?: NFCInternalError(ErrorCode.UNKNOWN_ERROR.name, ""), nextRequiredAction)
                    listener.onFailure(error ?: NFCInternalError(ErrorCode.UNKNOWN_ERROR.name, ""), newRequiredAction)
                }
            }
        )
    }

    /**
     * ErrorCode.valueOf throws for a name outside the enum. The names here come from mapError,
     * which always passes enum names. For example, DOCUMENT_EXPIRED returns false, so
     * handleReadIDErrors reports success and the journey proceeds without calling the skip
     * endpoint.
     */
    private fun shouldSkip(error: String): Boolean {
        val skip = when (ErrorCode.valueOf(error)) {
            ErrorCode.SERVER_ERROR, ErrorCode.AUTHORIZATION_ERROR, ErrorCode.SESSION_EXPIRED, ErrorCode.BACKGROUND_TIMEOUT, ErrorCode.CANCELED, ErrorCode.UNKNOWN_ERROR, ErrorCode.NFC_ACCESS_CONTROL_ERROR, ErrorCode.NOT_SUPPORTED_DOCUMENT, ErrorCode.NO_CHIP, ErrorCode.NFC_ERROR, ErrorCode.UNKNOWN_DOCUMENT, ErrorCode.CONNECTION_ERROR, ErrorCode.CAMERA_PERMISSION_DENIED -> true
             ErrorCode.PASSIVE_AUTHENTICATION_ERROR, ErrorCode.CLONE_DETECTION_ERROR, ErrorCode.DOCUMENT_EXPIRED -> false
        }
        MJCS.logD(TAG, "shouldSkipNFC() -> error:$error -> calling skip endpoint:$skip")
        return skip
    }

    /**
     * Network-related codes become NFCNetworkError, CANCELED becomes NFCCancelledException,
     * DOCUMENT_EXPIRED becomes NFCDocumentExpired, and every other code becomes NFCInternalError.
     * Each keeps the enum name as its first argument.
     */
    private fun mapError(error: ErrorCode, message: String): NFCError {
        return when (error) {
            ErrorCode.SERVER_ERROR -> NFCNetworkError(ErrorCode.SERVER_ERROR.name, message)
            ErrorCode.AUTHORIZATION_ERROR -> NFCNetworkError(ErrorCode.AUTHORIZATION_ERROR.name, message)
            ErrorCode.SESSION_EXPIRED -> NFCNetworkError(ErrorCode.SESSION_EXPIRED.name, message)
            ErrorCode.BACKGROUND_TIMEOUT -> NFCNetworkError(ErrorCode.BACKGROUND_TIMEOUT.name, message)
             ErrorCode.CANCELED -> NFCCancelledException(error.name, message)
            ErrorCode.UNKNOWN_ERROR -> NFCInternalError(ErrorCode.UNKNOWN_ERROR.name, message)

              ErrorCode.NFC_ACCESS_CONTROL_ERROR -> NFCInternalError(ErrorCode.NFC_ACCESS_CONTROL_ERROR.name, message)

            ErrorCode.NOT_SUPPORTED_DOCUMENT -> NFCInternalError(ErrorCode.NOT_SUPPORTED_DOCUMENT.name, message)
            ErrorCode.NO_CHIP -> NFCInternalError(ErrorCode.NO_CHIP.name, message)
            ErrorCode.NFC_ERROR -> NFCInternalError(ErrorCode.NFC_ERROR.name, message)
            ErrorCode.UNKNOWN_DOCUMENT -> NFCInternalError(ErrorCode.UNKNOWN_DOCUMENT.name, message)
            ErrorCode.CONNECTION_ERROR -> NFCNetworkError(ErrorCode.CONNECTION_ERROR.name, message)
            ErrorCode.CAMERA_PERMISSION_DENIED -> NFCInternalError(ErrorCode.CAMERA_PERMISSION_DENIED.name, message)

              ErrorCode.PASSIVE_AUTHENTICATION_ERROR -> NFCInternalError(ErrorCode.PASSIVE_AUTHENTICATION_ERROR.name, message)
            ErrorCode.CLONE_DETECTION_ERROR -> NFCInternalError(ErrorCode.CLONE_DETECTION_ERROR.name, message)
            ErrorCode.DOCUMENT_EXPIRED -> NFCDocumentExpired(error.name, message)
        }
    }

    private fun handleReadIDErrors(errors: Map<ErrorCode, String>, listener: NfcListener) {
        // Only the first map entry is considered; an empty map gives a null error, which falls
        // through to skipNfc and reports UNKNOWN_ERROR.
        val error = errors.entries.firstOrNull()?.let { mapError(it.key, it.value) }
        if (error != null) {
            error.errorCode?.let { errorCode ->
                MJCS.logD(TAG, "responseHandler() -> resultCode:$errorCode -> Unknown Reason")

                if (shouldSkip(errorCode)) {
                    skipNfc(listener, error)
                } else {
                    listener.onSuccess(nextRequiredAction)
                    listener.onSuccess(newRequiredAction)
                }
                // Returning here keeps the final skipNfc from also running after a listener call
                // was already made.
                return
            }
        }
        // Also reached when the mapped error has a null errorCode.
        skipNfc(listener, error)
    }

    private fun handleResponse(responseUpload: ResponseUpload): Any {
        val entryData = responseUpload.entryData
        val documentNumber = entryData?.get(KEY_IEOS_NFC_DOCUMENT_NUMBER)
        // Drops the first two characters and the dashes to get the YYMMDD form
        val dateOfBirth =
            entryData?.get(KEY_IEOS_NFC_DOB)?.drop(2)?.replace("-", "")
        // Same trimming as the birth date; for example "2031-12-01" drops to "31-12-01" and then
        // becomes "311201", which matches the YYMMDD format set in getConfiguration.
        val expiryDate =
            entryData?.get(KEY_IEOS_NFC_DOE)?.drop(2)?.replace("-", "")

        MJCS.logD(TAG, "handleResponse -> documentNumber present: ${!documentNumber.isNullOrEmpty()} -> DOB present: ${!dateOfBirth.isNullOrEmpty()} -> expiryDate present: ${!expiryDate.isNullOrEmpty()}")

        // Any one of the three values being missing or empty returns an error instead of a
        // configuration, so ReadID is never launched without a full access key.
        return if (documentNumber.isNullOrEmpty() || dateOfBirth.isNullOrEmpty() || expiryDate.isNullOrEmpty()) {
            NFCInternalError(ErrorCode.UNKNOWN_ERROR.name, "Access data is null or empty")
        } else {

            val documentType = responseUpload.entryData?.get(KEY_IEOS_NFC_DOCUMENT_TYPE)

            // A missing or unrecognised document type falls back to ID_CARD.
            val type = when (documentType) {
                KEY_IEOS_NFC_DRIVING_LICENSE -> DocumentType.DRIVERS_LICENSE
                KEY_IEOS_NFC_VISA -> DocumentType.VISA
                KEY_IEOS_NFC_ID_CARD -> DocumentType.ID_CARD
                KEY_IEOS_NFC_PASSPORT -> DocumentType.PASSPORT
                else -> DocumentType.ID_CARD
            }

            val nfcConfig = NFCConfiguration()
            // The access key is built from the document number and the trimmed dates, and lets
            // ReadID open the document chip.
            nfcConfig.nfcAccessKey = ICAONFCAccessKey(documentNumber, dateOfBirth, expiryDate, type)
            // ReadID's own result screens are turned off, so the outcome is shown only through the
            // listener callbacks.
            nfcConfig.setShowVerificationResultEnabled(false)
            nfcConfig.setShowFaceImageEnabled(false)
            nfcConfig.setShowSecurityResultEnabled(false)
            nfcConfig.setNFCResultMode(NFCResultMode.NONE)
            nfcConfig
        }
    }

    private fun getConfiguration(enableScreenshots: Boolean): Configuration {
        val configuration = Configuration()

        val baseUrl = enterpriseService.baseUrl
        configuration.baseUrl = "$baseUrl$NFC_ENDPOINT"
        // The access key joins the journey id and the service credential token with a colon.
        configuration.accessKey = "$journeyId:${enterpriseService.credentials?.token}"

        configuration.dateFormat = DateFormat.YYMMDD
        configuration.pinningEnabled = false
        configuration.allowScreenshotsEnabled = enableScreenshots
        return configuration
    }

}
