/*
 * The host calls setMemoryBitmap and setBoundsEditorFragmentListener and builds the fragment
 * through createInstance with a Bundle of ManualExtractionArguments keys. onViewCreated first
 * shows the raw still with Finish disabled. A main-thread coroutine then extracts and fits the
 * image, shows it and enables Finish. The coroutine scope is renewed for each view and cancelled
 * in onDestroyView, which ties the work to the view's lifetime.
 */
package com.wellenix.mjcs.ui.editor

import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.wellenix.mjcs.R
import com.wellenix.mjcs.util.DocumentExtractor
import com.wellenix.mjcs.util.getStringValue
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Manual extraction: cuts the document out of a still (when [ManualExtractionArguments.EXTRA_IS_CROPPED];
 * the whole still when no document is found), rotates and scales it as the arguments say, shows it,
 * and hands it to the listener when the user taps Finish.
 */
class ManualExtractionFragment : Fragment() {

    interface BoundsEditorFragmentListener {
        fun onFeatureExtracted(fragment: ManualExtractionFragment, image: Bitmap?, rotation: Int)
    }

    private var memoryBitmap: Bitmap? = null
    private var listener: BoundsEditorFragmentListener? = null
    private var scope = MainScope()

    fun setMemoryBitmap(bitmap: Bitmap) {
        memoryBitmap = bitmap
    }

    fun setBoundsEditorFragmentListener(listener: BoundsEditorFragmentListener) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.mjcs_fragment_manual_extraction, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Without a still, the layout is shown as inflated and no extraction runs.
        val still = memoryBitmap ?: return
        val arguments = requireArguments()
        val rotation = arguments.getInt(ManualExtractionArguments.EXTRA_ROTATION)
        // A missing max-edge key means no size limit; a missing rotation reads as 0.
        val maxEdge = arguments.getInt(ManualExtractionArguments.EXTRA_MAX_IMAGE_LONGEST_EDGE_LENGHT, Int.MAX_VALUE)
        val imageView = view.findViewById<ImageView>(R.id.mjcs_extraction_image)!!
        val messageView = view.findViewById<TextView>(R.id.mjcs_extraction_message)!!
        val finishButton = view.findViewById<Button>(R.id.mjcs_extraction_finish)!!
        imageView.setImageBitmap(still)
        messageView.text = getStringValue(R.string.MJCS_extraction_processing_message)
        finishButton.isEnabled = false
        // A fresh scope is needed because onDestroyView cancelled the previous one, and a
        // cancelled scope starts no new coroutines.
        scope = MainScope()
        scope.launch {
            val document = if (arguments.getBoolean(ManualExtractionArguments.EXTRA_IS_CROPPED)) {
                // When the extractor returns null, the whole still is used.
                DocumentExtractor().start(still) ?: still
            } else still
            val image = fit(document, rotation, maxEdge)
            imageView.setImageBitmap(image)
            messageView.text = getStringValue(R.string.MJCS_extraction_confirm_finish)
            finishButton.isEnabled = true
            finishButton.setOnClickListener {
                // If no listener is set, the tap does nothing; the image passed is already
                // rotated, and the rotation is passed as well.
                listener?.onFeatureExtracted(this@ManualExtractionFragment, image, rotation)
            }
        }
    }

    override fun onDestroyView() {
        scope.cancel()
        super.onDestroyView()
    }

    /** [image] turned by [rotation] degrees and shrunk so its longest edge is at most [maxEdge]. */
    private fun fit(image: Bitmap, rotation: Int, maxEdge: Int): Bitmap {
        // The scale never exceeds 1, so small images are not enlarged: a 4000x3000 image with
        // maxEdge 2000 gives 2000/4000 = 0.5, and Int.MAX_VALUE gives 1.
        val scale = minOf(1f, maxEdge.toFloat() / maxOf(image.width, image.height))
        // The same bitmap comes back when nothing changes; a rotation of 360 or -360 also counts
        // as none.
        if (rotation % 360 == 0 && scale == 1f) return image
        val matrix = Matrix().apply {
            // The image is rotated, then scaled; createBitmap sizes the output to the transformed
            // bounds, so 90 degrees on 4000x3000 at scale 0.5 gives 1500x2000.
            postRotate(rotation.toFloat())
            postScale(scale, scale)
        }
        return Bitmap.createBitmap(image, 0, 0, image.width, image.height, matrix, true)
    }

    companion object {
        fun createInstance(args: Bundle) = ManualExtractionFragment().apply { arguments = args }
    }
}
