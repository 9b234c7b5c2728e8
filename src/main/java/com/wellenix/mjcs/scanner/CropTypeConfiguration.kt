package com.wellenix.mjcs.scanner

/** Whether the document image is cut out of the camera frame (FULL) or kept whole (NONE). */
enum class CropTypeConfiguration {
    /**
     * Ordinals follow this order; inserting a value in between changes them.
     */
    CROP_TYPE_NONE,
    CROP_TYPE_FULL
}
