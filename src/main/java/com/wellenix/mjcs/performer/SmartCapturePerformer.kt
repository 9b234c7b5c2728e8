/*
 * Feeds camera frames one at a time through a single reused IdesTask on a one-thread pool and
 * tells the scanner when a document is final. onFrameReady loads the frame into the task, blocks
 * until the task finishes, and returns true to stop or false to ask for another frame. cancel
 * swaps in a fresh pool and id, so a result tied to the old id is not delivered.
 */
package com.wellenix.mjcs.performer

import com.wellenix.bento.annotation.Internal
import com.wellenix.mjcs.MJCS
import com.wellenix.mjcs.util.ScannerType

import java.util.UUID
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

@Internal
class SmartCapturePerformer(private val mScanner: PerformerScannerContract.Scanner?) :
    PerformerScannerContract.Performer {

    companion object {
        private const val TAG = "SmartCapturePerformer"
        private const val CONTINUE = false // call again
        private const val FINISHED = true // finish
    }

    private var mPool: ExecutorService = Executors.newFixedThreadPool(1)
    /**
     * One task serves every frame, so its NEED_MORE counter and flags carry across frames.
     */
    private val mPerformTask: IdesTask = IdesTask()
    private var executorId: String = UUID.randomUUID().toString()

    var isIdesCroppingRequired: Boolean = false
        set(isIdesCroppingRequired) {
            // Update Task on next call
            mPerformTask.isIdesCroppingRequired = isIdesCroppingRequired
            field = isIdesCroppingRequired
        }

    init {
        MJCS.logD(TAG, "Construction Completed")
    }

    @Internal
    override fun onFrameReady(frame: Frame, width: Int, height: Int): Boolean {
        MJCS.logD(TAG, "onFrameReady()")
        mPerformTask.setFrame(frame.frame, width, height)
        mPerformTask.executorId = executorId
        mPerformTask.keepOriginalImage = shouldRetainImage(frame.scannerType)

        try {
            MJCS.logD(TAG, "onFrameReady() -> Retrieve Result")
            // get() blocks the calling thread until the single worker finishes; an IOException
            // thrown by call() arrives wrapped in ExecutionException.
            val result = mPool.submit(mPerformTask).get()
            if (result != null) {
                MJCS.logD(TAG, "onFrameReady() -> Result")
                // A null scanner, or an id changed by cancel() while waiting, drops the result and
                // returns CONTINUE.
                if (mScanner != null && mPerformTask.executorId == executorId) {
                    mScanner.onPerformingFinished(result)
                    MJCS.logD(TAG, "onFrameReady() -> Result: FINISHED")
                    return FINISHED
                }
            }
            MJCS.logD(TAG, "onFrameReady() -> Result: CONTINUE")
            return CONTINUE
        } catch (e: InterruptedException) {
            MJCS.logD(TAG, "onFrameReady() -> Exception")
            mScanner?.onError(e.localizedMessage)
        } catch (e: ExecutionException) {
            MJCS.logD(TAG, "onFrameReady() -> Exception")
            mScanner?.onError(e.localizedMessage)
        }
        // Either exception ends the session, after any scanner has been given the message.
        return FINISHED
    }

    private fun shouldRetainImage(scannerType: ScannerType.Type): Boolean {
        return when(scannerType) {
            ScannerType.Type.PROOF_OF_ADDRESS -> true
            else -> false
        }
    }

    override fun cancel() {
        mPool.shutdownNow()
        // In order to cancel underlying ides logic
        // A fresh id makes later checks reject results tagged with the old one.
        executorId = UUID.randomUUID().toString()
        mPool = Executors.newFixedThreadPool(1)
    }
}
