/*
 * Turns IDES image quality check results into capture feedback. getCurrentQualityError reads four
 * named checks from the document in a fixed order and returns the error state of the first one
 * marked Bad. idesQualityCheck runs only when alerts are enabled for the scanner type. On a
 * detected error it shows that error and increments the matching metadata counter, if that error
 * type is enabled. With no error it reports success.
 */
package com.wellenix.mjcs.util

import com.wellenix.ides.Document
import com.wellenix.ides.ImageQualityCheckState
import com.wellenix.mjcs.SmartCaptureError
import com.wellenix.mjcs.SmartCaptureError.SmartCaptureErrorState
import com.wellenix.mjcs.metadata.MjcsMetadata

object IdesUtil {

    /**
     * Checks that are absent from the map are skipped. Priority follows the order below, so a
     * document with both BlurCheck and GlareCheck Bad yields BLUR.
     */
    private fun getCurrentQualityError(document: Document): SmartCaptureErrorState? {
        document.imageQualityChecks["FullDocumentInViewCheck"]?.let {
            if (it.state == ImageQualityCheckState.Bad) {
                return SmartCaptureError.BOUNDARY
            }
        }

        document.imageQualityChecks["BlurCheck"]?.let {
            if (it.state == ImageQualityCheckState.Bad) {
                return SmartCaptureError.BLUR
            }
        }

        document.imageQualityChecks["GlareCheck"]?.let {
            if (it.state == ImageQualityCheckState.Bad) {
                return SmartCaptureError.GLARE
            }
        }

        document.imageQualityChecks["LowResolutionCheck"]?.let {
            if (it.state == ImageQualityCheckState.Bad) {
                return SmartCaptureError.LOW_RES
            }
        }
        return null
    }

    fun idesQualityCheck(
        document: Document,
        scannerType: ScannerType,
        mjcsMetadata: MjcsMetadata,
        showQualityError: (SmartCaptureErrorState) -> Unit,
        idesProcessingSuccessful: () -> Unit,
    ) {
        // When enableAlert is false, neither callback runs and no counter changes, even for a
        // clean frame.
        if (scannerType.qualityCheckConfig.enableAlert) {

            val currentErrorState = getCurrentQualityError(document)

            // A detected error whose own flag is off is dropped: neither callback runs. Only the
            // first Bad check is considered, so if FullDocumentInViewCheck is Bad with
            // enableBoundary off, a Bad BlurCheck is never reported for that frame.
            if (currentErrorState == SmartCaptureError.BOUNDARY) {
                if (scannerType.qualityCheckConfig.enableBoundary) {
                    showQualityError(SmartCaptureError.BOUNDARY)
                    mjcsMetadata.incrementDocumentBoundary()
                }
            } else if (currentErrorState == SmartCaptureError.BLUR) {
                if (scannerType.qualityCheckConfig.enableBlur) {
                    showQualityError(SmartCaptureError.BLUR)
                    mjcsMetadata.incrementBlurryFrame()
                }
            } else if (currentErrorState == SmartCaptureError.GLARE) {
                if (scannerType.qualityCheckConfig.enableGlare) {
                    showQualityError(SmartCaptureError.GLARE)
                    mjcsMetadata.incrementGlareFrame()
                }
            } else if (currentErrorState == SmartCaptureError.LOW_RES) {
                // The LOW_RES state is controlled by the enableDistance flag, not by a flag of its
                // own.
                if (scannerType.qualityCheckConfig.enableDistance) {
                    showQualityError(SmartCaptureError.LOW_RES)
                    mjcsMetadata.incrementLowResFrame()
                }
            } else {
                // Reached only when no named check is Bad.
                idesProcessingSuccessful()
            }
        }
    }
}
