/*
 * Queues document quality errors and shows them one at a time, highest priority first, each for
 * qualityIssueDisplayDuration before the next is shown, hiding the error once the queue is empty.
 * A separate background timer calls focusOnError once per run. destroy stops both jobs, empties
 * the queue and makes fresh scopes so the object can be used again.
 */
package com.wellenix.mjcs.util

import com.wellenix.mjcs.SmartCaptureError
import com.wellenix.mjcs.SmartCaptureError.SmartCaptureErrorState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal const val LONG_ANIMATION_DELAY: Long = 14000L

internal const val SHORT_ANIMATION_DELAY: Long = 6000L

internal const val DEFAULT_ERROR_DISPLAY_DURATION: Long = 1500L

internal const val ANIMATION_WAIT_PERIOD: Long = 7500L

internal const val MIN_ACCESSIBILITY_ERROR_DISPLAY_DURATION: Long = 5000L

internal object QualityCheckErrorHandler {

    /**
     * A set, so a repeated error string queues once until shown; iterated in priority order.
     */
    private val documentQualityCheckErrors = sortedSetOf(compareBy(SmartCaptureErrorState::priority))

    private var helpButtonAnimationJob: Job? = null
    private var qualityIssueVisibilityJob: Job? = null

    private var mainScope = MainScope()
    private var backgroundScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @Suppress("MemberVisibilityCanBePrivate")
    internal var qualityIssueDisplayDuration: Long = DEFAULT_ERROR_DISPLAY_DURATION

    private fun observeErrors(focusOnError: () -> Unit) {
        // Only one timer runs at a time; errors arriving during it do not restart it.
        if (helpButtonAnimationJob?.isActive == true) {
            return
        }

        helpButtonAnimationJob = backgroundScope.launch {
            delay(SHORT_ANIMATION_DELAY)
            // Checked after the wait, once the shown error is already removed; with three errors
            // queued, one is showing, so size is 2 and focus comes at 6 s, otherwise at 20 s.
            if (documentQualityCheckErrors.size > 1) {
                focusOnError().also { return@launch }
            }
            delay(LONG_ANIMATION_DELAY)
            focusOnError()
        }
    }

    internal fun handleDocumentQualityErrors(
        error: String,
        showError: (SmartCaptureErrorState) -> Unit,
        hideError: () -> Unit,
        focusOnError: () -> Unit,
    ) {
        val newError = SmartCaptureError.getError(error)
        documentQualityCheckErrors.add(newError)

        observeErrors { focusOnError() }

        showErrorIfNeeded(showError = showError, hideError = hideError)
    }

    private fun showErrorIfNeeded(showError: (SmartCaptureErrorState) -> Unit, hideError: () -> Unit) {
        // While an error is visible, new errors only wait in the queue; the completion handler
        // below picks them up.
        if (qualityIssueVisibilityJob?.isActive == true) {
            return
        }

        // The taken error is removed, so it is shown only once.
        val error = if (documentQualityCheckErrors.isNotEmpty())
            documentQualityCheckErrors.first().also { documentQualityCheckErrors.remove(it) } else
            null

        if (error == null) {
            hideError()
            return
        }

        val visibilityJob = mainScope.launch {
            showError(error)
            delay(qualityIssueDisplayDuration)
        }
        visibilityJob.invokeOnCompletion {
            // A run stopped by destroy does not chain to the next error.
            if (!visibilityJob.isCancelled) {
                showErrorIfNeeded(showError = showError, hideError = hideError)
            }
        }
        qualityIssueVisibilityJob = visibilityJob
    }

    fun destroy() {
        qualityIssueVisibilityJob?.cancel()
        helpButtonAnimationJob?.cancel()
        documentQualityCheckErrors.clear()
        mainScope.cancel()
        backgroundScope.cancel()

        // A cancelled scope cannot launch new coroutines, so later calls need new ones.
        mainScope = MainScope()
        backgroundScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    }
}
