/*
 * The screen implements View and IdentityScannerStory implements Scanner: the screen feeds camera
 * frames and button events into Scanner, and the logic answers through View calls, ending each
 * scan with one of the three finish overloads.
 */
package com.wellenix.mjcs.scanner

import android.graphics.Bitmap
import com.wellenix.ides.Document
import com.wellenix.mjcs.SmartCaptureError

/** The scanner screen ([View]) and the logic behind it ([Scanner]). */
interface ScannerViewContract {

    interface View {
        fun openManualExtraction(documentImage: Bitmap)
        fun openCamera()
        fun alertNoRectangle()
        fun alertProgress()
        fun dismissProgress()
        /**
         * Ends the scan with an error code; IdentityScannerStory passes 3 when processing fails,
         * with the message or an empty string.
         */
        fun finish(error: Int, message: String)
        fun finish(document: Document)
        fun finish(bitmap: Bitmap)
        fun showSmartCaptureError(type: SmartCaptureError.SmartCaptureErrorState)
        fun hideSmartCaptureError()
        fun showSmartCaptureSuccess()
        fun showSmartCaptureActivated(active: Boolean)
        fun animateHelp(active: Boolean)
        fun animateId()
        fun resetErrorState()
    }

    interface Scanner {
        fun destroy()
        fun onCameraOpen()
        fun onManualExtractionFinish(image: Bitmap)
        fun cancelSmartCapture()
        fun setSmartCapturePipeline(isEnabled: Boolean)
        /**
         * Turns the smart capture pipeline off and shows progress; the still then arrives through
         * onStill.
         */
        fun onStillClick()
        fun onStill(photo: Bitmap)
        fun onFrameReady(frame: ByteArray, width: Int, height: Int)
    }
}
