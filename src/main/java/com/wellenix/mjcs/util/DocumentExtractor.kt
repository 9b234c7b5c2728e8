/*
 * Runs document image processing on a coroutine dispatcher, IO unless another one is passed in.
 * The service gets the bitmap and the shared IDESConfig metadata, and the extracted document image
 * is returned.
 */
package com.wellenix.mjcs.util

import android.graphics.Bitmap
import com.wellenix.ides.service.DocumentProcessingService
import com.wellenix.mjcs.performer.IDESConfig
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DocumentExtractor constructor(
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
) {

    /**
     * Suspends the caller until processing finishes. It yields null if the service returns null or
     * its result has no documentImage.
     */
    suspend fun start(bitmap: Bitmap): Bitmap? = withContext(dispatcher) {
        DocumentProcessingService.processDocumentImage(
            bitmap,
            IDESConfig.metadata
        )?.documentImage
    }
}
