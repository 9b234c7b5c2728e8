package com.wellenix.mjcs.liveness

import android.graphics.Bitmap
import android.os.Bundle
import com.wellenix.bento.annotation.Beta
import com.wellenix.idfb.liveness.models.ActionResultState
import com.wellenix.idfb.liveness.models.AggregatedResult
import com.wellenix.idfb.liveness.models.Configuration
import com.wellenix.mjcs.scanner.ScannerError

/**
 * Fragment to Support Offline Liveness
 * */
class OfflineLivenessFragment() : BaseLivenessFragment() {

    /**
     * Both fields are set only by the secondary constructor, so the fragment is retained over
     * configuration changes. Restored after the process ended, through the no-argument
     * constructor, it has no listener to report to and removes itself.
     */
    private lateinit var livenessListener: LivenessListener
    private lateinit var configuration: Configuration

    /**
     * @param livenessListener to return liveness results to
     * @param configuration to store Liveness Engine config parameters at run time
     * */
    constructor(
        livenessListener: LivenessListener,
        configuration: Configuration = Configuration()
    ) : this() {
        this.livenessListener = livenessListener
        this.configuration = configuration
        retainInstance = true
    }

    /**
     * The presenter has to be created after super, which sets up the progress overlay, and before
     * onViewReady, which drives the view through it.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (!::livenessListener.isInitialized) {
            parentFragmentManager.beginTransaction().remove(this).commit()
            return
        }
        presenter = LivenessPresenter(livenessListener, configuration)
        presenter.onViewReady(this)
    }

    /**
     * Receives errors, captured images, per-action audit results and the final aggregated result
     * of a liveness session.
     */
    @Beta
    interface LivenessListener {
        @Beta
        fun onError(livenessError: ScannerError)
        @Beta
        fun onNewImage(bitmap: Bitmap)
        @Beta
        fun onActionEventAudit(audit: ActionResultState)
        @Beta
        fun onAggregatedResult(result: AggregatedResult)
    }
}
