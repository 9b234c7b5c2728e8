@file:JvmName("QualityCheckErrorHandlerKt")

package com.wellenix.mjcs.util

/**
 * Milliseconds, like the other delays in this file.
 */
internal const val LONG_ANIMATION_DELAY: Long = 14000L

internal const val SHORT_ANIMATION_DELAY: Long = 6000L

internal const val DEFAULT_ERROR_DISPLAY_DURATION: Long = 1500L

internal const val ANIMATION_WAIT_PERIOD: Long = 7500L

internal const val MIN_ACCESSIBILITY_ERROR_DISPLAY_DURATION: Long = 5000L
