package com.wellenix.mjcs.liveness

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import com.wellenix.cameracontroller.Callback
import com.wellenix.idfb.liveness.Liveness
import com.wellenix.idfb.liveness.models.ActionResultState
import com.wellenix.idfb.liveness.models.AggregatedResult
import com.wellenix.idfb.liveness.models.Configuration
import com.wellenix.mjcs.MJCS
import com.wellenix.mjcs.liveness.internal.ActionEvent
import com.wellenix.mjcs.scanner.ScannerError

/**
 * Runs a liveness check. Once the engine and the camera are ready, the intro is shown with proceed
 * enabled and frames go to the engine, which tells whether a face is seen (pose error if not).
 * Proceed starts the session: each action is shown until the engine reports it done, the pose
 * count animates, then the next one follows; after the last, the engine's result goes to the
 * listener. An action not done within [Configuration.actionTimeout] shows the timeout dialog
 * (retry goes back to the intro, cancel ends). Cancel and camera errors end with
 * [OfflineLivenessFragment.LivenessListener.onError] (6 cancelled, 5 camera failed). State
 * changes happen on the main thread.
 */
class LivenessPresenter(
    private val listener: OfflineLivenessFragment.LivenessListener,
    private val configuration: Configuration
) {

    /**
     * The state stays LOADING until both the engine and the camera are ready. DONE is final: every
     * later callback and click is ignored.
     */
    private enum class State { LOADING, INTRO, ACTIONS, TIMED_OUT, FINISHING, DONE }

    private var view: View? = null
    private lateinit var liveness: Liveness
    private var state = State.LOADING
    private var isEngineReady = false
    private var isCameraReady = false
    private var poseCount = 0
    /**
     * Written in onFaceDetected without switching to the main thread, hence volatile. Null means
     * no state shown yet, so the next report always goes through.
     */
    @Volatile
    private var isFaceFound: Boolean? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single Runnable instance, so removeCallbacks can cancel exactly the pending timeout.
     */
    private val timeout = Runnable { onActionTimeout() }

    private val cameraCallback = object : Callback {
        override fun onCameraReady() {
            // The intro also waits for the engine. showIntro does nothing until both flags are
            // set.
            isCameraReady = true
            showIntro()
        }

        override fun onCaptureClicked() {}

        override fun onStill(photo: Bitmap) {}

        override fun onFrame(frame: ByteArray, width: Int?, height: Int?) {
            // Frames without a size are dropped.
            if (width != null && height != null) liveness.processFrame(frame, width, height)
        }

        override fun onError(exception: Exception?) {
            view?.runOnUiThread {
                // An error after the end of the session, or after a cancel, reports nothing.
                if (state != State.DONE) {
                    end()
                    listener.onError(ScannerError(5, exception?.message ?: "Camera error"))
                }
            }
        }

        override fun onCancel() = cancel()
    }

    private val engineCallback = object : com.wellenix.idfb.liveness.Callback {
        override fun onInitialized() {
            view?.runOnUiThread {
                isEngineReady = true
                showIntro()
            }
        }

        override fun onFaceDetected(isFound: Boolean) {
            // Only changes are passed on, so the UI is not touched for every frame.
            if (isFound == isFaceFound) return
            isFaceFound = isFound
            view?.runOnUiThread { showFaceState(isFound) }
        }

        override fun onActionCompleted(result: ActionResultState) {
            // Off at once, so no frame counts for the next action before it is shown.
            view?.disableCameraFrameFeed()
            view?.runOnUiThread {
                // A completion that arrives after a timeout or a cancel is ignored and does not
                // advance the count.
                if (state == State.ACTIONS) {
                    handler.removeCallbacks(timeout)
                    listener.onActionEventAudit(result)
                    view?.setLivenessPoseCount(++poseCount, configuration.actions.size)
                }
            }
        }

        override fun onResult(result: AggregatedResult, image: Bitmap?) {
            view?.runOnUiThread {
                // Only the result of the finish started in onProgressCompleted is delivered.
                if (state == State.FINISHING) {
                    state = State.DONE
                    view?.hideDialog()
                    // The image is delivered before the result. A null image is skipped.
                    image?.let { listener.onNewImage(it) }
                    listener.onAggregatedResult(result)
                }
            }
        }
    }

    fun onViewReady(view: View) {
        this.view = view
        view.initCamera(cameraCallback)
        view.initLivenessView()
        // liveness is lateinit. Frames reach it only after enableCameraFrameFeed in showIntro, and
        // by then it has been set here.
        liveness = view.initLiveness(engineCallback)
        view.showCameraView()
    }

    fun onProceedClicked() {
        if (state != State.INTRO) return
        state = State.ACTIONS
        // The feed stays off until the first action is shown in onProgressCompleted.
        view?.disableCameraFrameFeed()
        view?.hideLivenessIntroView()
        // Forgets the last face state, so the next report is shown even if it has not changed.
        isFaceFound = null
        liveness.start(configuration)
        poseCount = 0
        // Animating the count to 0 still ends the animation, and that end shows the first action.
        view?.setLivenessPoseCount(0, configuration.actions.size)
    }

    /** The pose count animation ended: show the next action, or finish after the last. */
    fun onProgressCompleted() {
        if (state != State.ACTIONS) return
        val action = liveness.currentAction
        // No current action means every action is done.
        if (action == null) {
            state = State.FINISHING
            view?.showDialogUpload()
            liveness.finishAsync()
            return
        }
        view?.setLivenessAction(ActionEvent(action))
        view?.enableCameraFrameFeed()
        // The timeout is armed per action, 10000 ms by default, and removed when the engine
        // reports the action done.
        handler.postDelayed(timeout, configuration.actionTimeout)
    }

    fun onProgressChanged(progress: Float, isFaceInOutline: Boolean) {
        MJCS.logD("LivenessPresenter", "progress $progress, face in outline $isFaceInOutline")
    }

    fun onCancelClicked() = cancel()

    /** Retry after a timeout: back to the intro, the user proceeds again to start over. */
    fun progressDialogPositiveClicked() {
        if (state != State.TIMED_OUT) return
        view?.hideDialog()
        view?.reset()
        // Stops the engine session. Proceed starts a new one through liveness.start.
        liveness.stop()
        state = State.INTRO
        isFaceFound = null
        view?.enableCameraFrameFeed()
    }

    fun progressDialogNegativeClicked() = cancel()

    fun onViewDestroyed() {
        // Setting DONE makes callbacks still in flight do nothing. The view reference is dropped
        // as well.
        state = State.DONE
        handler.removeCallbacks(timeout)
        view = null
    }

    private fun showIntro() {
        // Called from both readiness callbacks. It takes effect once, on whichever comes second.
        if (state != State.LOADING || !isEngineReady || !isCameraReady) return
        state = State.INTRO
        view?.showLivenessView()
        view?.setStartButtonEnabled(true)
        view?.enableCameraFrameFeed()
    }

    private fun showFaceState(isFound: Boolean) {
        val view = view ?: return
        if (isFound) view.hideLivenessPoseError() else view.showLivenessPoseError()
        // The invitation to proceed shows only on the intro, never during the actions.
        if (isFound && state == State.INTRO) view.showLivenessFaceFound()
    }

    private fun onActionTimeout() {
        if (state != State.ACTIONS) return
        // TIMED_OUT keeps a late completion of the action from counting.
        state = State.TIMED_OUT
        view?.disableCameraFrameFeed()
        view?.showDialogTimeOut()
    }

    private fun cancel() {
        // A second cancel, or a cancel after the result, reports nothing.
        if (state == State.DONE) return
        end()
        view?.hideDialog()
        listener.onError(ScannerError(6, "Liveness cancelled"))
    }

    private fun end() {
        state = State.DONE
        // Removes a pending timeout so it cannot run after the end.
        handler.removeCallbacks(timeout)
        view?.disableCameraFrameFeed()
    }

    interface View {
        fun initCamera(cameraListener: Callback)
        fun reset()
        fun isLivenessViewAnimating(): Boolean
        fun showCameraView()
        fun enableCameraFrameFeed()
        fun disableCameraFrameFeed()
        fun initLiveness(livenessEngineListener: com.wellenix.idfb.liveness.Callback): Liveness
        fun initLivenessView()
        fun showLivenessView()
        fun hideLivenessIntroView()
        fun setLivenessAction(actionEvent: ActionEvent)
        fun setStartButtonEnabled(enabled: Boolean)
        fun showLivenessPoseError()
        fun showLivenessFaceFound()
        fun hideLivenessPoseError()
        fun setLivenessPoseCount(count: Int, limit: Int)
        fun runOnUiThread(block: () -> Unit)
        fun showDialogUpload()
        fun showDialogUnreachable()
        fun showDialogTimeOut()
        fun hideDialog()
    }
}
