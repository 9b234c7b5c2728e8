package com.wellenix.mjcs

import android.graphics.Bitmap
import com.wellenix.ides.Document
import com.wellenix.mjcs.scanner.ScannerError

/**
 * Receives the outcome of a document scan; only the completion callback must be implemented, and
 * the others default to doing nothing.
 */
interface DocumentScannerEventListener {

    /**
     * Callback for successfully scanned document
     *
     * @param document scanned document
     */
    fun onProcessingCompleted(document: Document)

    /**
     * Callback for successfully scanned document with a selfie image
     *
     * @param bitmap scanned document with a selfie image
     */
    fun onSelfieCompleted(bitmap: Bitmap) {}

    /**
     * Callback if scanner has been canceled by a user.
     *
     * @param scannerError error containing a code and message
     */
    fun onProcessingCancelled(scannerError: ScannerError) {}

    /**
     * Callback on scanning failed.
     *
     * @param scannerError error containing a code and message
     */
    fun onProcessingFailed(scannerError: ScannerError) {}
}
