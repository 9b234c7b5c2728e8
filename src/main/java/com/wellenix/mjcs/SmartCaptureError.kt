package com.wellenix.mjcs

/**
 * The document quality errors smart capture shows. The key is the engine's check name; a lower
 * priority value is shown first.
 */
object SmartCaptureError {

    /**
     * The keys must equal the engine's check names exactly, because getError compares them
     * case-sensitively.
     */
    data class SmartCaptureErrorState(val errorKey: String, val priority: Int)

    @JvmField
    val BOUNDARY = SmartCaptureErrorState("FullDocumentInViewCheck", 1)
    @JvmField
    val BLUR = SmartCaptureErrorState("BlurCheck", 2)
    @JvmField
    val GLARE = SmartCaptureErrorState("GlareCheck", 3)
    /**
     * LOW_RES has the highest value, so it is shown last when several errors occur together.
     */
    @JvmField
    val LOW_RES = SmartCaptureErrorState("LowResolutionCheck", 4)

    /** The state whose key is [error]; throws for an unknown key. */
    fun getError(error: String): SmartCaptureErrorState =
        listOf(BOUNDARY, BLUR, GLARE, LOW_RES).first { it.errorKey == error }
}
