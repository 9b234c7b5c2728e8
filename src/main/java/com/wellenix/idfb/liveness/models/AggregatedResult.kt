package com.wellenix.idfb.liveness.models

/** The results of every action of a liveness session; [isPassed] only if all of them passed. */
data class AggregatedResult(val actionResults: List<ActionResultState>, val isPassed: Boolean)
