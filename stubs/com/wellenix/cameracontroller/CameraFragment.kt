// Stand-in for the camera controller product (camera preview screen and the device camera). There is
// no camera: the host hands in an image through CameraFragment.sourceImage. While the fragment is
// resumed and the frame feed is on, that image is sent as an NV21 frame every 100 ms on a worker
// thread. The capture button (tag "capture") reports onCaptureClicked and then the image as the
// still; "cancel" reports onCancel, "info" toggles help, the switch "manualCapture" toggles manual
// capture (and shows the capture button), and the quality views the SDK hands over go into the
// container "overlay". Without an image, onResume reports onError.
package com.wellenix.cameracontroller

import android.graphics.Bitmap
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.wellenix.cameracontroller.view.FrameViewState
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

@Suppress("UNUSED_PARAMETER")
class CameraFragment : Fragment() {

    private var callback: Callback? = null
    @Volatile
    private var isFrameFeedEnabled = false
    private var isCaptureButtonVisible = false
    private var isInfoButtonVisible = false
    private var isHelpOpen = false
    private var infoStateListener: ((Boolean) -> Unit)? = null
    private var feed: ScheduledExecutorService? = null

    val cameraFrameInteraction = FrameInteraction()

    class Builder {
        private val fragment = CameraFragment()
        fun allowTapToFocus(allow: Boolean) = this
        fun setInfoButtonVisibility(visible: Boolean) = apply { fragment.isInfoButtonVisible = visible }
        fun setCaptureButtonVisibility(visible: Boolean) = apply { fragment.isCaptureButtonVisible = visible }
        fun setDefaultFacing(facing: Int) = this
        fun setDefaultTemplates(template: Int) = this
        fun setPhotoSize(photoSize: Int) = this
        fun setFlashButtonVisibility(visible: Boolean) = this
        fun build() = fragment
    }

    fun registerCallback(callback: Callback) {
        this.callback = callback
    }

    fun setFrameFeedEnabled(enabled: Boolean) {
        isFrameFeedEnabled = enabled
    }

    fun setCaptureButtonVisible(visible: Boolean) {
        isCaptureButtonVisible = visible
        show("capture", visible)
    }

    fun setInfoButtonVisible(visible: Boolean) {
        isInfoButtonVisible = visible
        show("info", visible)
    }

    /** Called with true when help is opened and false when it is closed. */
    fun setInfoStateListener(listener: (isOpen: Boolean) -> Unit) {
        infoStateListener = listener
    }

    /** Shows text over the preview; a positive duration (ms) hides it again. */
    fun showPopup(text: String, duration: Long) {
        val popup = view?.findViewWithTag<TextView>("popup") ?: return
        popup.text = text
        popup.visibility = View.VISIBLE
        if (duration > 0) popup.postDelayed({ popup.visibility = View.GONE }, duration)
    }

    fun setLogoVisible(visible: Boolean) {}
    fun setFlashButtonVisible(visible: Boolean) {}
    fun setFacingButtonVisible(visible: Boolean) {}
    fun showTemplate(template: Int, duration: Long) {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val root = FrameLayout(context)
        root.addView(ImageView(context).apply { setImageBitmap(sourceImage) })
        root.addView(FrameLayout(context).apply { tag = "overlay" }, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP
        ).apply { topMargin = 160 })
        root.addView(TextView(context).apply { tag = "popup"; visibility = View.GONE }, params(Gravity.CENTER))
        root.addView(button("cancel", "Cancel") { callback?.onCancel() }, params(Gravity.TOP or Gravity.START))
        root.addView(button("info", "?") {
            isHelpOpen = !isHelpOpen
            infoStateListener?.invoke(isHelpOpen)
        }.apply { visibility = visibility(isInfoButtonVisible) }, params(Gravity.TOP or Gravity.END))
        root.addView(Switch(context).apply {
            tag = "manualCapture"
            visibility = View.GONE
            setOnCheckedChangeListener { _, isChecked ->
                setCaptureButtonVisible(isChecked)
                cameraFrameInteraction.manualCaptureAction?.invoke(isChecked)
            }
        }, params(Gravity.BOTTOM or Gravity.START))
        root.addView(button("capture", "Capture") {
            callback?.onCaptureClicked()
            sourceImage?.let { callback?.onStill(it) }
        }.apply { visibility = visibility(isCaptureButtonVisible) }, params(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
        return root
    }

    override fun onResume() {
        super.onResume()
        val image = sourceImage
        if (image == null) {
            callback?.onError(IllegalStateException("No camera image"))
            return
        }
        val width = image.width and 1.inv()
        val height = image.height and 1.inv()
        val frame = toNv21(image, width, height)
        callback?.onCameraReady()
        feed = Executors.newSingleThreadScheduledExecutor().apply {
            scheduleWithFixedDelay({
                if (isFrameFeedEnabled) callback?.onFrame(frame, width, height)
            }, 100, 100, TimeUnit.MILLISECONDS)
        }
    }

    override fun onPause() {
        // shutdown, not shutdownNow: a frame being processed is not interrupted.
        feed?.shutdown()
        feed = null
        super.onPause()
    }

    private fun show(tag: String, visible: Boolean) {
        view?.findViewWithTag<View>(tag)?.visibility = visibility(visible)
    }

    private fun visibility(visible: Boolean) = if (visible) View.VISIBLE else View.GONE

    private fun button(tag: String, text: String, onClick: () -> Unit) = Button(requireContext()).apply {
        this.tag = tag
        this.text = text
        setOnClickListener { onClick() }
    }

    private fun params(gravity: Int) =
        FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity)

    /** What the SDK shows on the camera screen. */
    inner class FrameInteraction {
        internal var manualCaptureAction: ((Boolean) -> Unit)? = null

        fun setCameraManualCaptureSwitchVisibility(isVisible: Boolean, isVisibilityTemporary: Boolean?) =
            show("manualCapture", isVisible)

        fun setHelpManualCaptureSwitchVisibility(isVisible: Boolean, isVisibilityTemporary: Boolean?) {}

        fun showIdAnimation() {}

        fun setManualCaptureStateChangeAction(action: (Boolean) -> Unit) {
            manualCaptureAction = action
        }

        /** Replaces the view shown over the preview (null clears it). */
        fun onStateChange(view: View?, state: FrameViewState) {
            val overlay = this@CameraFragment.view?.findViewWithTag<FrameLayout>("overlay") ?: return
            overlay.removeAllViews()
            view?.let { overlay.addView(it) }
        }

        fun onSmartCaptureStateChange(isActive: Boolean) {}

        fun onHelpStateChange(isActive: Boolean) {}
    }

    companion object {
        /** The picture the stand-in camera "sees". */
        @JvmStatic
        var sourceImage: Bitmap? = null

        /** Full-range (JFIF) NV21 of the top-left width x height pixels. */
        private fun toNv21(image: Bitmap, width: Int, height: Int): ByteArray {
            val argb = IntArray(width * height)
            image.getPixels(argb, 0, width, 0, 0, width, height)
            val nv21 = ByteArray(width * height * 3 / 2)
            for (y in 0 until height) {
                for (x in 0 until width) {
                    val c = argb[y * width + x]
                    val r = c shr 16 and 0xff
                    val g = c shr 8 and 0xff
                    val b = c and 0xff
                    nv21[y * width + x] = (0.299 * r + 0.587 * g + 0.114 * b).toInt().coerceIn(0, 255).toByte()
                    if (x % 2 == 0 && y % 2 == 0) {
                        val uv = width * height + y / 2 * width + x
                        nv21[uv] = (0.5 * r - 0.419 * g - 0.081 * b + 128).toInt().coerceIn(0, 255).toByte()
                        nv21[uv + 1] = (-0.169 * r - 0.331 * g + 0.5 * b + 128).toInt().coerceIn(0, 255).toByte()
                    }
                }
            }
            return nv21
        }
    }
}
