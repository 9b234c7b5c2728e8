/*
 * Runs a camera capture flow for documents, proof of address and selfies, set up from intent
 * extras into a ScannerType held in the companion object. onCreate reads the extras, picks and
 * tunes that ScannerType, writes capture settings to metadata, creates the IdentityScannerStory
 * that runs the capture logic, and installs a CameraFragment. The fragment calls back into this
 * activity, which forwards frames, stills and clicks to the story. The story answers through the
 * View contract to show errors, progress or the bounds editor, or to finish. Each finish reports
 * an error code, a Document or a selfie Bitmap to MjcsEventService before the activity closes.
 */
package com.wellenix.mjcs.scanner

import android.Manifest
import android.app.ProgressDialog
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.accessibility.AccessibilityManager
import androidx.core.app.ActivityCompat
import com.gbgroup.idscan.bento.enterprice.metadata.GeneralMetadata
import com.gbgroup.idscan.bento.enterprice.metadata.MetadataManager
import com.wellenix.bento.annotation.Beta
import com.wellenix.bento.annotation.Internal
import com.wellenix.cameracontroller.Callback
import com.wellenix.cameracontroller.CameraFragment
import com.wellenix.cameracontroller.view.FrameViewState
import com.wellenix.ides.Document
import com.wellenix.ides.profile.ProfileManager
import com.wellenix.mjcs.MJCS
import com.wellenix.mjcs.MJCSActivity
import com.wellenix.mjcs.MjcsEventService
import com.wellenix.mjcs.R
import com.wellenix.mjcs.SmartCaptureError
import com.wellenix.mjcs.customerJourney.util.ImageQualityErrorViewDetailsMap
import com.wellenix.mjcs.metadata.MjcsMetadata
import com.wellenix.mjcs.ui.SmartCaptureErrorView
import com.wellenix.mjcs.ui.SmartCaptureSuccessView
import com.wellenix.mjcs.ui.editor.ManualExtractionArguments
import com.wellenix.mjcs.ui.editor.ManualExtractionFragment
import com.wellenix.mjcs.util.ANIMATION_WAIT_PERIOD
import com.wellenix.mjcs.util.AnnouncementManager
import com.wellenix.mjcs.util.MIN_ACCESSIBILITY_ERROR_DISPLAY_DURATION
import com.wellenix.mjcs.util.ManualCaptureToggleDelayManager
import com.wellenix.mjcs.util.ProfileUtil
import com.wellenix.mjcs.util.QualityCheckErrorHandler
import com.wellenix.mjcs.util.ScannerType
import com.wellenix.mjcs.util.getStringValue
import com.wellenix.mjcs.util.isProgressDialogVisible
import com.wellenix.mjcs.util.isSafeToShow
import com.wellenix.mjcs.util.setHelpListener

/**
 * Plays three roles at once: the story's view, the listener for the manual bounds editor, and the
 * camera fragment's Callback. All three lead either into mStory or into one of the finish
 * overloads.
 */
class DocumentScannerActivity : MJCSActivity(), ScannerViewContract.View,
    ManualExtractionFragment.BoundsEditorFragmentListener, Callback {

    /**
     * Created near the end of onCreate and destroyed in onStop; every forward to it is skipped
     * while it is null.
     */
    private var mStory: ScannerViewContract.Scanner? = null
    private var cameraFragment: CameraFragment? = null
    private var manualExtractionFragment: ManualExtractionFragment? = null
    private var mProgressDialog: ProgressDialog? = null
    private var service: MjcsEventService? = null

    /**
     * Assigned on both branches of onCreate's extras handling; it is an empty string when the
     * intent has no extras.
     */
    private lateinit var dialogMessage: String
    /**
     * Decides what back does: true leaves the journey, false returns from the bounds editor to a
     * rebuilt camera.
     */
    private var isCameraOpen = true
    private var isManualCaptureToggleEnabled = true
    /**
     * The 15000 ms default survives only when the intent has no extras; otherwise
     * ManualCaptureToggleDelayManager replaces it.
     */
    private var manualCaptureToggleAppearDelay = CAMERA_MANUAL_CAPTURE_TOGGLE_DEFAULT_APPEAR.toLong()
    /**
     * If extras exist but lack EXTRA_CAMERA_TRIGGER, getInt gives 0, which onCameraReady treats as
     * an always-visible capture button.
     */
    private var triggerButtonAppearDelay = CAMERA_TRIGGER_DEFAULT_APPEAR.toLong()

    /**
     * cameraHandler only holds the delayed frame-feed restart from executeAction, so clearing it
     * stops smart capture from restarting without cancelling the view timers.
     */
    private val cameraHandler = Handler()
    private val viewHandler = Handler()

    /**
     * Evaluates to null when the system service is not an AccessibilityManager; every use checks
     * for that.
     */
    private val accessibilityManager: AccessibilityManager? by lazy {
        getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // requestWindowFeature has to run before setContentView, which is why this comes first.
        requestWindow()

        setContentView(R.layout.activity_fragment)

        setUpScreenshotsAllowance()

        var cropType = SCANNER_CROP_TYPE_NONE

        intent.extras?.let {
            // Written to companion state, so the value outlives this instance and is seen by the
            // next one.
            USER_STORY = it.getInt(EXTRA_SCANNER_TYPE, SCANNER_TYPE_STANDARD)
            sCustomScanner = it.getParcelable(EXTRA_SCANNER_CUSTOM)
            cropType = it.getInt(EXTRA_SCANNER_CROP_TYPE, SCANNER_CROP_TYPE_NONE)

            // A missing key reads as false, which turns the manual capture toggle off.
            isManualCaptureToggleEnabled = it.getBoolean(
                EXTRA_MANUAL_CAPTURE_TOGGLE_ENABLED
            )
            manualCaptureToggleAppearDelay = ManualCaptureToggleDelayManager.calculateDelay(
                accessibilityManager,
                isManualCaptureToggleEnabled,
                it.getInt(EXTRA_CAMERA_MANUAL_CAPTURE_TOGGLE_SWITCH)
            )

            triggerButtonAppearDelay = it.getInt(
                EXTRA_CAMERA_TRIGGER
            ).toLong()
        }

        // Unknown type codes, and a custom type sent without its parcelable, both fall back to the
        // front-document scanner.
        sScannerType = when (USER_STORY) {
            SCANNER_TYPE_SELFIE -> ScannerType.Factory.getSelfieScanner(R.string.MJCS_journey_action_selfie)
            SCANNER_TYPE_STANDARD -> ScannerType.Factory.getFrontScanner(R.string.MJCS_scanning_message)
            SCANNER_TYPE_ADDRESS_OF_PROOF -> ScannerType.Factory.getProofOfAddressScanner(R.string.MJCS_journey_action_poa)
            SCANNER_TYPE_CUSTOM -> sCustomScanner ?: ScannerType.Factory.getFrontScanner(R.string.MJCS_scanning_message)
            else -> ScannerType.Factory.getFrontScanner(R.string.MJCS_scanning_message)
        }

        // Only the FULL crop type turns on cropping; NONE or any other value turns it off.
        sScannerType.setIdesCroppingRequired(cropType == SCANNER_CROP_TYPE_FULL)

        intent.extras?.let {
            // With no explicit extra, the popup is shown only when the scanner type already has a
            // non-zero popupDuration.
            DIALOG_SHOW = it.getBoolean(
                EXTRA_ALERT_DIALOG,
                sScannerType.popupDuration.toInt() != 0
            )

            if (DIALOG_SHOW) {
                // The duration extra applies only when the popup is shown; a hidden popup forces
                // the duration to 0.
                sScannerType.popupDuration = it.getInt(
                    EXTRA_ALERT_DIALOG_SHOW_TIME,
                    sScannerType.popupDuration.toInt()
                ).toLong()
            } else {
                sScannerType.popupDuration = 0L
            }

            dialogMessage = it.getString(EXTRA_ALERT_DIALOG_MESSAGE, "")
            sScannerType.captureButtonShowDelay = triggerButtonAppearDelay
            sScannerType.isInfoButtonVisible =
                it.getBoolean(EXTRA_CAMERA_HELP_IS_VISIBLE, sScannerType.isInfoButtonVisible)
            sScannerType.isSwitchButtonVisible =
                    it.getBoolean(EXTRA_CAMERA_SWITCH_IS_VISIBLE, sScannerType.isSwitchButtonVisible)
        } ?: run {
            dialogMessage = ""
        }

        // Precedence runs: intent message, then the type's popupMessage resource if non-zero, then
        // its existing string, then the generic scanning message. For example, a blank intent
        // message with popupMessage 0 and an empty string yields MJCS_scanning_message.
        sScannerType.popupMessageString = if (dialogMessage.isBlank()) {
            if (sScannerType.popupMessage != 0) getStringValue(sScannerType.popupMessage)
            else {
                if (sScannerType.popupMessageString.isBlank())
                    getStringValue(R.string.MJCS_scanning_message)
                else
                    sScannerType.popupMessageString
            }
        } else
            dialogMessage

        MJCS.logD(TAG, "onCreate() -> ScannerType: $sScannerType")

        // The editor's arguments are built once here; the same fragment instance is reused each
        // time manual extraction opens.
        val manualExtractionFragmentArguments = Bundle()
        manualExtractionFragmentArguments.putInt(ManualExtractionArguments.EXTRA_ROTATION, sScannerType.rotation)
        manualExtractionFragmentArguments.putBoolean(ManualExtractionArguments.EXTRA_IS_CROPPED, true)
        manualExtractionFragmentArguments.putInt(
            ManualExtractionArguments.EXTRA_MAX_IMAGE_LONGEST_EDGE_LENGHT,
            sScannerType.maxEdgeLength
        )
        manualExtractionFragment = ManualExtractionFragment.createInstance(manualExtractionFragmentArguments)

        // This general metadata is replaced at the setGeneralMetadata call below by the instance
        // populated in between.
        MetadataManager.setMjcsMetadata(MjcsMetadata(this))
        MetadataManager.setGeneralMetadata(GeneralMetadata(this))

        val generalMetadata = GeneralMetadata(applicationContext)
        generalMetadata.mjcsVersion = "11.6.1"
        // Uses the selected profile, or else the first listed one; with neither, the version is an
        // empty string.
        generalMetadata.profileVersion = (MJCS.selectedProfile ?: ProfileManager.listProfiles().firstOrNull())?.version.orEmpty()
        generalMetadata.profileDescriptorJson = ProfileUtil.getDescriptor()

        // handle quality checks information
        val qualityCheckConfig = sScannerType.qualityCheckConfig
        // The quality-check switches are stored as "1" or "0" strings.
        generalMetadata.apply {
            blurEnabled = if (qualityCheckConfig.enableBlur) "1" else "0"
            glareEnabled = if (qualityCheckConfig.enableGlare) "1" else "0"
            lowResEnabled = if (qualityCheckConfig.enableDistance) "1" else "0"
            boundaryEnabled = if (qualityCheckConfig.enableBoundary) "1" else "0"
            implementationType = "DOCUMENT_SCANNER"
        }

        MetadataManager.setGeneralMetadata(generalMetadata)

        // Must follow the final sScannerType setup, because it reads that type's quality-check
        // config.
        setQualityIssueErrorDisplayDuration()

        // The story must exist before setUpCamera, because transitionToCamera calls
        // mStory?.onCameraOpen().
        mStory = IdentityScannerStory(this, sScannerType)

        setUpCamera()
    }

    private fun setQualityIssueErrorDisplayDuration() {
        var qualityIssuesDisplayPeriodMilliseconds = sScannerType
            .qualityCheckConfig
            .errorDisplayPeriodMilliseconds
        // A null manager counts as accessibility being off.
        val isAccessibilityServiceEnabled = accessibilityManager?.isEnabled == true
        // With accessibility enabled, quality issues stay visible for at least 5 seconds
        if (isAccessibilityServiceEnabled && qualityIssuesDisplayPeriodMilliseconds < MIN_ACCESSIBILITY_ERROR_DISPLAY_DURATION) {
            qualityIssuesDisplayPeriodMilliseconds = MIN_ACCESSIBILITY_ERROR_DISPLAY_DURATION
        }
        // Stored on a shared object rather than the activity, so it applies to every later quality
        // error until changed.
        QualityCheckErrorHandler.qualityIssueDisplayDuration =
            qualityIssuesDisplayPeriodMilliseconds
    }

    private fun setUpScreenshotsAllowance() {
        // The window is marked FLAG_SECURE unless the extra is explicitly true; no extras, or a
        // missing key, both keep screenshots blocked.
        if (intent.extras?.getBoolean(
                EXTRA_SCREENSHOTS_ENABLED,
                false
            ) != true
        ) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )
        }
    }

    private fun requestWindow() {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        systemUIFlags()
    }

    override fun onStart() {
        super.onStart()
        // service is filled in through the callback, so results are reported only once it has been
        // delivered.
        MjcsEventService.registerService(this) { mjcsEventService: MjcsEventService -> service = mjcsEventService }
    }

    override fun onStop() {
        // The story is torn down and the dialog dropped on stop, so alertProgress builds a fresh
        // dialog afterwards.
        mStory?.destroy()
        dismissProgress()
        mProgressDialog = null
        super.onStop()
    }

    override fun onDestroy() {
        // Clearing both handlers stops delayed feed, button or switch lambdas from touching the
        // camera fragment after destruction.
        cameraHandler.removeCallbacksAndMessages(null)
        viewHandler.removeCallbacksAndMessages(null)
        QualityCheckErrorHandler.destroy()
        AnnouncementManager.cancel()
        super.onDestroy()
    }

    private fun setUpCamera() {
        // Any old camera fragment is removed synchronously with commitNow, so the replace in
        // transitionToCamera installs the freshly built instance.
        cameraFragment?.let {
            supportFragmentManager.beginTransaction()
                .remove(it)
                .commitNow()
        }

        // The fragment starts with its capture button hidden; onCameraReady later decides whether
        // and when to show it.
        cameraFragment = CameraFragment.Builder()
            .allowTapToFocus(true)
            .setInfoButtonVisibility(sScannerType.isInfoButtonVisible)
            .setCaptureButtonVisibility(false)
            .setDefaultFacing(sScannerType.cameraFacing)
            .setDefaultTemplates(sScannerType.template)
            .setPhotoSize(sScannerType.photoSize)
            .build()

        cameraFragment?.registerCallback(this)
        cameraFragment?.setFrameFeedEnabled(sScannerType.isFrameProcessing)

        openCamera()
    }

    override fun onResume() {
        super.onResume()
        systemUIFlags()
        // Checked on every resume, so revoking the permission while the app is in the background
        // closes the flow with code 21.
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            finish(21, "Camera permission missing")
        }
    }

    @Internal
    override fun openManualExtraction(documentImage: Bitmap) {
        // A failed fragment transaction is retried once; a second IllegalStateException ends the
        // flow with code 2.
        try {
            transitionToManualExtraction(documentImage)
        } catch (e: IllegalStateException) {
            MJCS.logD(TAG, getString(R.string.log_tryng_to_recover, e.localizedMessage))
            try {
                transitionToManualExtraction(documentImage)
            } catch (e: IllegalStateException) {
                finish(2, e.localizedMessage!!)
            }
        }
    }

    private fun transitionToManualExtraction(documentImage: Bitmap) {
        // The bitmap and listener are set before the transaction, so the editor has its image when
        // it is attached.
        manualExtractionFragment?.setMemoryBitmap(documentImage)
        manualExtractionFragment?.setBoundsEditorFragmentListener(this)
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(
                R.anim.activity_open_enter,
                R.anim.activity_open_exit,
                R.anim.activity_close_enter,
                R.anim.activity_close_exit
            )
            .replace(R.id.root, manualExtractionFragment!!)
            .commit()
        // Flags the editor as showing, so back rebuilds the camera instead of leaving.
        isCameraOpen = false
    }

    @Internal
    override fun openCamera() {
        MJCS.logI(TAG, "openCamera()")
        // Same single-retry pattern as manual extraction; a second failure ends the flow with code
        // 5.
        try {
            transitionToCamera()
        } catch (e: IllegalStateException) {
            MJCS.logD(TAG, getString(R.string.log_tryng_to_recover, e.localizedMessage))
            try {
                transitionToCamera()
            } catch (e: IllegalStateException) {
                finish(5, e.localizedMessage!!)
            }
        }
    }

    private fun transitionToCamera() {
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(
                R.anim.activity_open_enter,
                R.anim.activity_open_exit,
                R.anim.activity_close_enter,
                R.anim.activity_close_exit
            )
            .replace(R.id.root, cameraFragment!!)
            .commit()
        isCameraOpen = true
        // Tells the story the camera is showing again, for example after returning from the bounds
        // editor.
        mStory?.onCameraOpen()
    }

    @Internal
    override fun alertNoRectangle() {
        // The popup is shown unless the fragment is detached.
        if (cameraFragment?.isDetached != true) {
            cameraFragment?.showPopup(
                getStringValue(R.string.MJCS_no_rectangle),
                SHOW_MESSAGE_TIME
            )
        }
    }

    @Internal
    override fun alertProgress() {
        // The dialog is created lazily and reused until onStop clears it.
        if (mProgressDialog == null) {
            mProgressDialog = ProgressDialog(this)
            mProgressDialog!!.setMessage(
                getStringValue(
                    R.string.MJCS_action_processing
                )
            )
        }
        // isSafeToShow guards show(), so the dialog is only shown when that check allows it.
        if (isSafeToShow()) {
            mProgressDialog?.show()
        }
    }

    @Internal
    override fun dismissProgress() {
        if (isProgressDialogVisible(mProgressDialog)) {
            mProgressDialog?.dismiss()
        }
    }

    @Internal
    override fun finish(error: Int, message: String) {
        // Each finish overload first stops the frame feed so no more frames reach the story, then
        // reports through service, then closes the activity.
        cameraFragment?.setFrameFeedEnabled(false)

        MJCS.logD(TAG, "finish($error, $message)")
        service?.registerDocumentScannerError(ScannerError(error, message))
        finish()
    }

    @Internal
    override fun finish(document: Document) {
        cameraFragment?.setFrameFeedEnabled(false)

        MJCS.logD(TAG, "finish($document)")
        service?.registerDocumentScannerEvent(document)
        finish()
    }

    override fun finish(bitmap: Bitmap) {
        cameraFragment?.setFrameFeedEnabled(false)

        MJCS.logD(TAG, "finish()")
        service?.registerSelfieEvent(bitmap)
        finish()
    }

    @Internal
    override fun onFeatureExtracted(fragment: ManualExtractionFragment, image: Bitmap?, rotation: Int) {
        // The edited image goes back to the story, which continues processing from the manual
        // crop.
        mStory?.onManualExtractionFinish(image!!)
    }

    /**
     * After ANIMATION_WAIT_PERIOD it turns the frame feed back on and shows smart capture as
     * active when the type processes frames; the post sits on cameraHandler so it can be
     * cancelled.
     */
    private fun executeAction(activity: DocumentScannerActivity) {
        activity.cameraHandler.postDelayed({
            cameraFragment?.setFrameFeedEnabled(true)
            showSmartCaptureActivated(sScannerType.isFrameProcessing)
        }, ANIMATION_WAIT_PERIOD)
    }

    @Internal
    override fun onCameraReady() {
        // All controls are reset first, with the manual capture switches hidden, and then set per
        // scanner type below.
        cameraFragment?.setLogoVisible(MJCS.configuration.mjcsLogoShow)
        cameraFragment?.setFlashButtonVisible(true)
        cameraFragment?.setFacingButtonVisible(sScannerType.isSwitchButtonVisible)
        cameraFragment?.setInfoButtonVisible(sScannerType.isInfoButtonVisible)
        cameraFragment?.showTemplate(sScannerType.template, -1L)
        cameraFragment?.setCaptureButtonVisible(false)
        cameraFragment?.cameraFrameInteraction?.setCameraManualCaptureSwitchVisibility(
            isVisible = false,
            isVisibilityTemporary = false
        )
        cameraFragment?.cameraFrameInteraction?.setHelpManualCaptureSwitchVisibility(
            isVisible = false,
            isVisibilityTemporary = false
        )

        val isFrontOrBackDocument = sScannerType.type == ScannerType.Type.FRONT
                || sScannerType.type == ScannerType.Type.BACK

        // Three cases. Front or back documents with the toggle get a delayed switch and no button.
        // Front or back documents without it get a trigger button timed by
        // triggerButtonAppearDelay. All other types get the button at once.
        if (isManualCaptureToggleEnabled && isFrontOrBackDocument) {
            // Target only document scanner
            // Using a postDelayed to show the Capture switch instead of the capture button
            cameraFragment?.setCaptureButtonVisible(false)

            // This uses viewHandler, not cameraHandler, so clearing cameraHandler does not
            // cancel the switch's appearance.
            viewHandler.postDelayed({
                cameraFragment?.cameraFrameInteraction?.setHelpManualCaptureSwitchVisibility(isVisible = true, isVisibilityTemporary = null)

                cameraFragment?.cameraFrameInteraction?.setCameraManualCaptureSwitchVisibility(
                    isVisible = true,
                    isVisibilityTemporary = null
                )
            }, manualCaptureToggleAppearDelay)
        } else if (isFrontOrBackDocument) {
            cameraFragment?.cameraFrameInteraction?.setHelpManualCaptureSwitchVisibility(
                isVisible = false,
                isVisibilityTemporary = null
            )
            cameraFragment?.cameraFrameInteraction?.setCameraManualCaptureSwitchVisibility(
                isVisible = false,
                isVisibilityTemporary = null
            )
            // A negative delay (such as CAMERA_TRIGGER_OFF) keeps the button hidden, 0 shows it at
            // once, and a positive value like 15000 shows it after 15 seconds through viewHandler.
            when {
                triggerButtonAppearDelay < CAMERA_TRIGGER_ALWAYS_ON -> cameraFragment?.setCaptureButtonVisible(false)
                triggerButtonAppearDelay == CAMERA_TRIGGER_ALWAYS_ON.toLong() -> cameraFragment?.setCaptureButtonVisible(true)
                else -> {
                    viewHandler.postDelayed({
                        cameraFragment?.setCaptureButtonVisible(true)
                    }, triggerButtonAppearDelay)
                }
            }
        } else {
            cameraFragment?.setCaptureButtonVisible(true)
        }

        // The popup needs both the show flag and a non-empty intent message; -1L is passed as its
        // duration.
        if (DIALOG_SHOW && dialogMessage.isNotEmpty()) {
            cameraFragment?.showPopup(
                dialogMessage,
                -1L
            )
        }

        // For frame processing, smart capture is first shown as inactive with the feed off;
        // executeAction turns both on after the animation wait.
        if (sScannerType.isFrameProcessing) {
            showSmartCaptureActivated(false)
            cameraFragment?.setFrameFeedEnabled(false)
            executeAction(this)
        } else {
            cameraFragment?.setFrameFeedEnabled(sScannerType.isFrameProcessing)
        }

        // The help listener can cancel smart capture in the story and hide the current quality
        // error.
        cameraFragment?.setHelpListener(
            sScannerType.isFrameProcessing,
            { mStory?.cancelSmartCapture() },
            { hideSmartCaptureError() })

        hideSmartCaptureError()

        cameraFragment?.cameraFrameInteraction?.showIdAnimation()

        // Toggle on disables the smart pipeline, cancels the pending re-enable and records it in
        // metadata. Toggle off re-arms the delayed feed.
        cameraFragment?.cameraFrameInteraction?.setManualCaptureStateChangeAction { isManualCaptureOn ->
            mStory?.setSmartCapturePipeline(isEnabled = !isManualCaptureOn)
            // Turning manual capture on announces the capture button, cancels any pending feed
            // restart and records the choice in metadata. Turning it off posts the delayed feed
            // again.
            if (isManualCaptureOn) {
                announceCaptureButtonVisibilityIfNeeded()
                cameraHandler.removeCallbacksAndMessages(null)
                (MetadataManager.getMjcsMetadata() as MjcsMetadata)
                    .setManualCaptureToggleEnabled(isEnabled = isManualCaptureOn)
            } else {
                executeAction(this)
            }
        }
    }

    private fun announceCaptureButtonVisibilityIfNeeded() {
        // Passes the accessibility manager so AnnouncementManager can decide whether to speak.
        AnnouncementManager.announce(
            accessibilityManager,
            getString(R.string.MJCS_accessibility_capture_button_announcement)
        )
    }

    @Internal
    override fun onCaptureClicked() {
        mStory?.onStillClick()
    }

    @Internal
    override fun onStill(photo: Bitmap) {
        mStory?.let {
            // The story gets a separate, mutable bitmap with the same config rather than the
            // camera's own instance.
            val copiedPhoto = photo.copy(photo.config!!, true)
            it.onStill(copiedPhoto)
        }
    }

    @Internal
    override fun onFrame(frame: ByteArray, width: Int?, height: Int?) {
        mStory?.onFrameReady(frame, width!!, height!!)
    }

    @Internal
    override fun onError(exception: Exception?) {
        // Camera errors share code 5 with a failed camera transition; a null exception or message
        // becomes "Camera error".
        finish(5, exception?.message ?: "Camera error")
    }

    @Internal
    override fun onCancel() {
        // When the override is enabled, cancelling here does nothing and the activity stays open.
        if (!MJCS.configuration.isOverrideDocumentScannerCancelEnabled) {
            finish(6, getStringValue(R.string.MJCS_error_exit_journey))
        }
    }

    override fun showSmartCaptureError(type: SmartCaptureError.SmartCaptureErrorState) {
        // Posted to the UI thread, so the story can call it from whatever thread it runs on.
        runOnUiThread {
            val details = ImageQualityErrorViewDetailsMap.getDetails(type.errorKey)
            val qualityCheckErrorView =
                SmartCaptureErrorView(
                    this
                ).apply {
                    setErrorViews(details)
                }
            // The error title is only announced when the key maps to view details.
            details?.let {
                AnnouncementManager.announce(accessibilityManager, getString(it.titleRes))
            }
            cameraFragment?.cameraFrameInteraction?.onStateChange(
                qualityCheckErrorView,
                FrameViewState.ERROR
            )
        }
    }

    override fun hideSmartCaptureError() {
        runOnUiThread {
            cameraFragment?.cameraFrameInteraction?.onStateChange(null, FrameViewState.DEFAULT)
        }
    }

    override fun showSmartCaptureSuccess() {
        runOnUiThread {
            cameraFragment?.cameraFrameInteraction?.onStateChange(
                SmartCaptureSuccessView(
                    this
                ), FrameViewState.SUCCESS
            )
        }
    }

    override fun showSmartCaptureActivated(active: Boolean) {
        runOnUiThread {
            cameraFragment?.cameraFrameInteraction?.onSmartCaptureStateChange(active)
        }
    }

    override fun animateHelp(active: Boolean) {
        runOnUiThread {
            cameraFragment?.cameraFrameInteraction?.onHelpStateChange(active)
        }
    }

    override fun animateId() {
        cameraFragment?.cameraFrameInteraction?.showIdAnimation()
    }

    override fun resetErrorState() {
        // Stops the feed, clears the error and help visuals, and clears QualityCheckErrorHandler,
        // leaving a clean state until the feed is enabled again.
        cameraFragment?.setFrameFeedEnabled(false)
        hideSmartCaptureError()
        animateHelp(false)
        QualityCheckErrorHandler.destroy()
    }

    private fun systemUIFlags() {
        // Sticky immersive full screen; it is reapplied in onResume and onWindowFocusChanged so
        // the bars stay hidden after the window regains focus.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        systemUIFlags()
    }

    override fun onBackPressed() {
        // With the camera showing, back reports code 6 unless the override is on, then always runs
        // the default back handling. From the editor, back rebuilds and reopens the camera.
        if (isCameraOpen) {
            if (!MJCS.configuration.isOverrideDocumentScannerCancelEnabled) {
                finish(6, getStringValue(R.string.MJCS_error_exit_journey))
            }
            super.onBackPressed()
        } else {
            setUpCamera()
        }
    }

    companion object {
        private const val SHOW_MESSAGE_TIME = 5000L
        internal val TAG: String = "DocumentScannerActivity"
        /**
         * Companion fields are shared by every instance and rewritten by each onCreate.
         */
        internal var USER_STORY = SCANNER_TYPE_STANDARD
        internal var DIALOG_SHOW = ALERT_DIALOG_HIDDEN
        /**
         * Reading this before any onCreate has run throws, because the property is lateinit.
         */
        internal lateinit var sScannerType: ScannerType
        internal var sCustomScanner: ScannerType? = null

        const val ALERT_DIALOG_HIDDEN = false
        const val ALERT_DIALOG_SHOW = true
        /**
         * Both default delays are in milliseconds.
         */
        const val CAMERA_TRIGGER_DEFAULT_APPEAR = 15000
        const val CAMERA_MANUAL_CAPTURE_TOGGLE_DEFAULT_APPEAR = 15000
        /**
         * A trigger delay of 0 shows the button immediately; any negative value, such as
         * CAMERA_TRIGGER_OFF, hides it.
         */
        const val CAMERA_TRIGGER_ALWAYS_ON = 0
        const val CAMERA_TRIGGER_OFF = -1
        /**
         * Only SCANNER_CROP_TYPE_FULL changes behaviour; onCreate compares only against it.
         */
        const val SCANNER_CROP_TYPE_NONE = 98
        const val SCANNER_CROP_TYPE_FULL = 99
        const val EXTRA_SCREENSHOTS_ENABLED =
            "DocumentScannerActivity.screenshotsEnabled"
        const val EXTRA_SCANNER_TYPE =
            "DocumentScannerActivity.scannerType"
        const val SCANNER_TYPE_STANDARD = 1
        const val SCANNER_TYPE_ADDRESS_OF_PROOF = 4
        const val SCANNER_TYPE_SELFIE = 5
        @Beta
        const val SCANNER_TYPE_CUSTOM = 7

        const val EXTRA_ALERT_DIALOG =
            "DocumentScannerActivity.alertDialog"
        const val EXTRA_ALERT_DIALOG_SHOW_TIME =
            "DocumentScannerActivity.alertDialogTime"
        const val EXTRA_ALERT_DIALOG_MESSAGE =
            "DocumentScannerActivity.alertDialogMessage"

        const val EXTRA_CAMERA_SWITCH_IS_VISIBLE =
            "DocumentScannerActivity.cameraSwitchVisibility"
        const val EXTRA_CAMERA_HELP_IS_VISIBLE =
            "DocumentScannerActivity.cameraHelpVisibility"

        const val EXTRA_CAMERA_TRIGGER =
            "DocumentScannerActivity.cameraTriggerVisibility"
        const val EXTRA_CAMERA_MANUAL_CAPTURE_TOGGLE_SWITCH =
            "DocumentScannerActivity.cameraManualCaptureToggleSwitchVisibility"

        const val EXTRA_MANUAL_CAPTURE_TOGGLE_ENABLED = "manual_capture_toggle_enabled"

        const val EXTRA_SCANNER_CROP_TYPE =
            "DocumentScannerActivity.croppingType"
        @Beta
        const val EXTRA_SCANNER_CUSTOM = "scannerCustom"
    }
}
