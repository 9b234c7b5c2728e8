package com.wellenix.mjcs.ui.editor

/** Argument keys of [ManualExtractionFragment]. */
object ManualExtractionArguments {
    /** Int: degrees the extracted image is rotated by. */
    const val EXTRA_ROTATION = "ManualExtraction.rotation"
    /** Boolean: cut the document out of the still (true) or keep the whole still. */
    const val EXTRA_IS_CROPPED = "ManualExtraction.isCropped"
    /** Int: longest edge in pixels of the extracted image. */
    const val EXTRA_MAX_IMAGE_LONGEST_EDGE_LENGHT = "ManualExtraction.maxImageLongestEdgeLength"
}
