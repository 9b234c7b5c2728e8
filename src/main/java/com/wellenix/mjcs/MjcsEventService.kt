package com.wellenix.mjcs

import android.content.Context
import android.graphics.Bitmap
import com.wellenix.ides.Document
import com.wellenix.mjcs.scanner.ScannerError

/**
 * Passes the scanner's results to the host app's [documentScannerEventListener], on the thread that
 * reports them. Error code 6 (cancelled by the user) goes to onProcessingCancelled, every other
 * code to onProcessingFailed.
 */
class MjcsEventService private constructor() {

    fun registerDocumentScannerEvent(document: Document) {
        // With no listener set, the event is dropped without notice.
        documentScannerEventListener?.onProcessingCompleted(document)
    }

    fun registerSelfieEvent(bitmap: Bitmap) {
        documentScannerEventListener?.onSelfieCompleted(bitmap)
    }

    fun registerDocumentScannerError(error: ScannerError) {
        if (error.code == CANCELLED) {
            documentScannerEventListener?.onProcessingCancelled(error)
        } else {
            documentScannerEventListener?.onProcessingFailed(error)
        }
    }

    companion object {
        private const val CANCELLED = 6
        /**
         * One shared instance, so every caller of registerService gets the same object.
         */
        private val instance = MjcsEventService()

        /** The host app's listener; it is kept until replaced or set to null. */
        @JvmStatic
        var documentScannerEventListener: DocumentScannerEventListener? = null

        /** Hands the service to [onConnected] at once. */
        @JvmStatic
        fun registerService(@Suppress("UNUSED_PARAMETER") context: Context, onConnected: (MjcsEventService) -> Unit) {
            // Runs at once on the caller's thread. The context is not used.
            onConnected(instance)
        }
    }
}
