/*
 * Implements the liveness screen as a passive view that LivenessPresenter drives. The presenter
 * calls into it to build the camera, start the liveness engine, wire up the on-screen liveness
 * widget and show the progress overlay. User actions on the widget and the overlay buttons are
 * sent back to the presenter. Subclasses must assign presenter before the overlay buttons or
 * widget listeners fire. initCamera must also run before showCameraView or any frame feed toggle,
 * because cameraFragment is lateinit.
 */
package com.wellenix.mjcs.liveness

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.wellenix.cameracontroller.Callback
import com.wellenix.cameracontroller.CameraFragment
import com.wellenix.idfb.liveness.Liveness
import com.wellenix.mjcs.MJCS
import com.wellenix.mjcs.R
import com.wellenix.mjcs.liveness.internal.ActionEvent
import com.wellenix.mjcs.ui.ProgressOverlay
import com.wellenix.mjcs.util.getStringValue
import com.wellenix.mjcs.util.isSafeToShow
import kotlinx.android.synthetic.main.fragment_liveness.*

internal val TAG = BaseLivenessFragment::class.java.simpleName

/**
 * Open so that subclasses can supply the presenter and its configuration after the base setup in
 * onActivityCreated.
 */
@Suppress("UNUSED_PARAMETER")
open class BaseLivenessFragment : Fragment(), LivenessPresenter.View {

    private var isLivenessViewAnimating = false
    private lateinit var cameraFragment: CameraFragment
    private lateinit var progressOverlay: ProgressOverlay
    protected lateinit var presenter: LivenessPresenter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        MJCS.logI(TAG, "onCreateView")
        return inflater.inflate(R.layout.fragment_liveness, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs after the view exists, so the overlay is built against a live context before the
        // presenter can ask for any dialog.
        initProgressDialog()
    }

    override fun initCamera(cameraListener: Callback) {
        cameraFragment = CameraFragment.Builder()
            .allowTapToFocus(true)
            .setPhotoSize(1)
            .setDefaultFacing(1)
            .setFlashButtonVisibility(false)
            .build()
        cameraFragment.registerCallback(cameraListener)
        // Frames stay off until the presenter calls enableCameraFrameFeed, so the camera previews
        // without feeding the engine.
        cameraFragment.setFrameFeedEnabled(false)
        cameraFragment.setLogoVisible(MJCS.configuration.mjcsLogoShow)
    }

    override fun reset() {
        livenessView.reset()
    }

    override fun isLivenessViewAnimating() = livenessView.isFaceOutlineAnimating()

    override fun showCameraView() {
        // Fails if initCamera has not assigned cameraFragment yet; the tag lets the child fragment
        // be found again in the manager.
        childFragmentManager.beginTransaction().replace(
            R.id.fragmentCamera,
            cameraFragment,
            "Liveness-Camera"
        ).commit()
        MJCS.logI(TAG, " CameraFragment -> Committed")
    }

    override fun enableCameraFrameFeed() {
        cameraFragment.setFrameFeedEnabled(true)
    }

    override fun disableCameraFrameFeed() {
        cameraFragment.setFrameFeedEnabled(false)
    }

    override fun initLiveness(livenessEngineListener: com.wellenix.idfb.liveness.Callback): Liveness {
        // Returns at once; the engine reports readiness and results through
        // livenessEngineListener, and the Liveness object itself is handed back to the presenter.
        Liveness.initAsync(requireContext(), callback = livenessEngineListener)
        return Liveness
    }

    override fun initLivenessView() {
        livenessView.setProgressCompletionListener {
            // Clears the flag raised in setLivenessPoseCount before telling the presenter that the
            // progress animation finished.
            isLivenessViewAnimating = false
            presenter.onProgressCompleted()
        }
        livenessView.setCancelClickedListener {
            presenter.onCancelClicked()
        }
        livenessView.setProceedClickedListener {
            presenter.onProceedClicked()
        }
        livenessView.setProgressListener { progress, isFaceInOutline ->
            presenter.onProgressChanged(progress, isFaceInOutline)
        }
    }

    override fun showLivenessView() {
        livenessView.visibility = View.VISIBLE
    }

    override fun hideLivenessIntroView() {
        livenessView.hideLivenessIntroView()
    }

    override fun setLivenessAction(actionEvent: ActionEvent) {
        // An event whose inner actionEvent is null leaves the widget unchanged.
        actionEvent.actionEvent?.let {
            livenessView.setLivenessAction(it)
        }
    }

    override fun setStartButtonEnabled(enabled: Boolean) {
        livenessView.setStartButtonEnabled(enabled)
    }

    override fun showLivenessPoseError() {
        livenessView.setError()
    }

    override fun showLivenessFaceFound() {
        livenessView.focusOnFace()
    }

    override fun hideLivenessPoseError() {
        livenessView.hideError()
    }

    override fun setLivenessPoseCount(count: Int, limit: Int) {
        isLivenessViewAnimating = true
        livenessView.setPoseCount(count, limit)
    }

    /**
     * If the fragment is detached and activity is null, the block is silently dropped.
     */
    override fun runOnUiThread(block: () -> Unit) {
        activity?.runOnUiThread {
            block.invoke()
        }
    }

    override fun showDialogUpload() {
        if (!isSafeToShow()) return
        // The upload variant passes a message and a boolean flag with the "DEFAULT" style; the
        // unreachable and timeout variants pass cancel and retry labels with "RETRY" instead.
        progressOverlay.updateView(
            getStringValue(R.string.MJCS_progress_upload_title),
            getStringValue(R.string.MJCS_progress_upload_message),
            R.drawable.ic_cloud,
            true,
            "DEFAULT"
        )
        progressOverlay.show()
    }

    override fun showDialogUnreachable() {
        if (!isSafeToShow()) return
        progressOverlay.updateView(
            getStringValue(R.string.MJCS_progress_unreachable_title),
            getStringValue(R.string.MJCS_progress_action_cancel),
            getStringValue(R.string.MJCS_progress_action_retry),
            R.drawable.ic_cloud_offline,
            "RETRY"
        )
        progressOverlay.show()
    }

    override fun showDialogTimeOut() {
        if (!isSafeToShow()) return
        progressOverlay.updateView(
            getStringValue(R.string.MJCS_progress_timeout_title),
            getStringValue(R.string.MJCS_progress_action_cancel),
            getStringValue(R.string.MJCS_progress_action_retry),
            R.drawable.ic_cloud_offline,
            "RETRY"
        )
        progressOverlay.show()
    }

    /**
     * Skipped when it is not safe to show, so a dialog still open at that point is left as is.
     */
    override fun hideDialog() {
        if (isSafeToShow()) {
            progressOverlay.dismiss()
        }
    }

    override fun onDestroyView() {
        // Guards the case where a subclass returned before assigning presenter, which would
        // otherwise throw on the lateinit access.
        if (::presenter.isInitialized) presenter.onViewDestroyed()
        super.onDestroyView()
    }

    // initialize progress dialog
    private fun initProgressDialog() {
        // When this returns early, progressOverlay stays unset; the show and hide methods check
        // the same condition before touching it.
        if (!isSafeToShow()) return
        progressOverlay = ProgressOverlay(
            requireContext(),
            View.OnClickListener {
                presenter.progressDialogPositiveClicked()
            },
            View.OnClickListener {
                presenter.progressDialogNegativeClicked()
            })
        // Not cancelable, so the user can leave the overlay only through the buttons that report
        // to the presenter.
        progressOverlay.setCancelable(false)
    }
}
