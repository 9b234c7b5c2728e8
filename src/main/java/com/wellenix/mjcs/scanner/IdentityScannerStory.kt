package com.wellenix.mjcs.scanner

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import com.gbgroup.idscan.bento.enterprice.metadata.MetadataManager
import com.wellenix.ides.Document
import com.wellenix.mjcs.MJCS
import com.wellenix.mjcs.SmartCaptureError.SmartCaptureErrorState
import com.wellenix.mjcs.metadata.MjcsMetadata
import com.wellenix.mjcs.performer.Frame
import com.wellenix.mjcs.performer.PerformerScannerContract
import com.wellenix.mjcs.performer.SmartCapturePerformer
import com.wellenix.mjcs.util.IdesUtil
import com.wellenix.mjcs.util.QualityCheckErrorHandler
import com.wellenix.mjcs.util.ScannerType

/**
 * The scanner's logic. Camera frames go through smart capture while its pipeline is on; a
 * processed document with a quality error shows that error and scanning goes on, one without
 * errors finishes the scan. The capture button stops smart capture: its still is the selfie, or
 * for documents goes to manual extraction, whose image finishes the scan. Views are updated on the
 * main thread; frames may arrive on any thread.
 */
class IdentityScannerStory(
    private val view: ScannerViewContract.View,
    private val scannerType: ScannerType
) : ScannerViewContract.Scanner, PerformerScannerContract.Scanner {

    /**
     * The cropping flag is copied once, when the story is built; later changes to the scanner type
     * do not reach this performer.
     */
    private val performer = SmartCapturePerformer(this).apply {
        isIdesCroppingRequired = scannerType.isIdesCroppingRequired()
    }
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Volatile because frames and results arrive on other threads than the view calls that change
     * these flags.
     */
    @Volatile
    private var isPipelineEnabled = scannerType.isFrameProcessing
    @Volatile
    private var isFinished = false

    override fun onFrameReady(frame: ByteArray, width: Int, height: Int) {
        // Frames are dropped while the pipeline is off or once a result has been claimed.
        if (isPipelineEnabled && !isFinished) {
            performer.onFrameReady(Frame(frame, scannerType.type), width, height)
        }
    }

    override fun onPerformingFinished(result: Document) {
        MJCS.logD(TAG, "onPerformingFinished($result)")
        // With alerts off no quality check runs, so only the engine's own verdict counts.
        if (!scannerType.qualityCheckConfig.enableAlert) {
            if (result.action == Document.Action.DONE) complete { view.finish(result) }
            return
        }
        // Each quality error goes to showQualityError and scanning goes on; the last lambda runs
        // only when there is none.
        IdesUtil.idesQualityCheck(
            result,
            scannerType,
            MetadataManager.getMjcsMetadata() as MjcsMetadata,
            ::showQualityError
        ) {
            // The success mark and the finish run together in the same main-thread post.
            complete {
                view.showSmartCaptureSuccess()
                view.finish(result)
            }
        }
    }

    private fun showQualityError(error: SmartCaptureErrorState) {
        // The flags are checked again when the post runs, because the scan may have finished or
        // smart capture may have been stopped in between.
        mainHandler.post {
            if (!isFinished && isPipelineEnabled) {
                QualityCheckErrorHandler.handleDocumentQualityErrors(
                    error.errorKey,
                    view::showSmartCaptureError,
                    view::hideSmartCaptureError
                ) { view.animateHelp(true) }
            }
        }
    }

    /**
     * Any engine failure ends the scan with code 3 (processing failed); a null message becomes an
     * empty string.
     */
    override fun onError(message: String?) {
        complete { view.finish(ERROR_PROCESSING, message.orEmpty()) }
    }

    override fun cancelSmartCapture() {
        performer.cancel()
    }

    /**
     * Turning the pipeline off also cancels the work in progress and clears the error banner;
     * turning it on only lets new frames in.
     */
    override fun setSmartCapturePipeline(isEnabled: Boolean) {
        isPipelineEnabled = isEnabled
        if (!isEnabled) {
            performer.cancel()
            view.resetErrorState()
        }
    }

    override fun onStillClick() {
        // Smart capture stops first, so no frame result can finish the scan while the still is
        // being taken.
        setSmartCapturePipeline(isEnabled = false)
        view.alertProgress()
    }

    override fun onStill(photo: Bitmap) {
        view.dismissProgress()
        // A selfie still is the result itself; document stills go through manual extraction first.
        if (scannerType.type == ScannerType.Type.SELFIE) {
            complete { view.finish(photo) }
        } else {
            view.openManualExtraction(photo)
        }
    }

    override fun onManualExtractionFinish(image: Bitmap) {
        // The extracted image is wrapped as a DONE document with no fields, so the view gets the
        // same type as from smart capture.
        complete { view.finish(Document(Document.Action.DONE, image, emptyMap())) }
    }

    override fun onCameraOpen() {
        // Reopening the camera clears the finished flag, so one story can deliver another result.
        isFinished = false
        isPipelineEnabled = scannerType.isFrameProcessing
    }

    /** Stops the current processing and pending view updates; frames are taken again afterwards. */
    override fun destroy() {
        performer.cancel()
        // This also drops a posted finish; isFinished stays set until onCameraOpen.
        mainHandler.removeCallbacksAndMessages(null)
    }

    /** Runs [finish] once on the main thread; later results are ignored. */
    private fun complete(finish: () -> Unit) {
        if (isFinished) return
        // The flag is set before posting, so results arriving before the post runs are ignored.
        isFinished = true
        mainHandler.post(finish)
    }

    private companion object {
        const val TAG = "IdentityScannerStory"
        /**
         * Matches the processing-failed code listed in ScannerError.
         */
        const val ERROR_PROCESSING = 3
    }
}
