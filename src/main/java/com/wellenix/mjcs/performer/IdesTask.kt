/*
 * Runs one document-processing pass over the frame held by the PerformerTask base class and
 * decides whether the result is final. call() gives the frame bytes, size and IDESConfig.metadata
 * to DocumentProcessingService. It may swap the returned image for a bitmap of the whole uncropped
 * frame, then holds back early NEED_MORE answers through mCounter. The frame and both flags must
 * be set before each call, and the counter carries over between calls on the same instance.
 */
package com.wellenix.mjcs.performer

import com.wellenix.ides.Document
import com.wellenix.ides.service.DocumentProcessingService
import com.wellenix.mjcs.MJCS
import com.wellenix.mjcs.util.ImageUtil
import com.wellenix.mjcs.util.LogWriter

import java.io.IOException

class IdesTask : PerformerTask<Document?>() {

    companion object {
        private const val TAG = "IdesTask"
    }

    /**
     * Count of NEED_MORE results held back so far; only call() changes it, and only upward.
     */
    private var mCounter = 0

    /**
     * Setting to allow Ides to perform cropping during image processing.
     */
    var isIdesCroppingRequired = false

    /**
     * Setting to prevent the uncropped image from being removed for a particular document type
     */
    var keepOriginalImage = false

    @Throws(IOException::class)
    override fun call(): Document? {
        MJCS.logD(TAG, "----------------------call()------------------------")
        if (mFrame.isNotEmpty()) {
            MJCS.logD(TAG, "call() -> mFrame.length > 0: true -> ${mFrame.size}")
            val timeStart = System.nanoTime()
            val document =
                DocumentProcessingService.processDocumentImage(mFrame, mWidth, mHeight, IDESConfig.metadata)
            if (document != null) {
                document.documentImage?.let {
                    MJCS.logD(TAG, "call() -> Cropped Image Size > ${it.allocationByteCount / 1024} KB")
                    // With cropping off, or when the document type keeps its original, the
                    // processed image is replaced by the full frame decoded as NV21; a null
                    // documentImage skips this.
                    if (!isIdesCroppingRequired || keepOriginalImage) {
                        // Set uncropped image
                        document.documentImage = ImageUtil.nv21ByteArrayToBitmap(mFrame, mWidth, mHeight, ImageUtil.DEFAULT_QUALITY)
                        MJCS.logD(TAG, "call() -> Uncropped Image Size > ${(document.documentImage?.allocationByteCount ?: 0) / 1024} KB")
                        MJCS.logD(TAG, "call() -> Uncropped byte array Image Size > ${mFrame.size / 1024} KB")
                    }
                }
            }
            val timeStop = System.nanoTime()
            val elapsedTime = timeStop - timeStart
            MJCS.logD(TAG, "call() -> mFrame.time:" + elapsedTime / LogWriter.NANO_TO_MILLISECONDS_CONVERSION)
            if (document != null) {
                MJCS.logD(TAG, "call() -> document != null")
                // Skip up to two NEED_MORE results before accepting the document
                    if (document.action == Document.Action.NEED_MORE && mCounter <= 1) {
                        MJCS.logD(TAG, "call() -> document != null -> Action.NEED_MORE -> Counter: $mCounter")
                        mCounter++
                        return null
                    }
                MJCS.logD(TAG, "call() -> document != null -> Action.DONE")
                return document
            }
        }
        MJCS.logD(TAG, "call() -> mFrame.length > 0: false")
        return null
    }
}
