package com.wellenix.idfb.liveness.models

/**
 * Run-time parameters of a liveness session: the actions asked for, in order, and the time (ms)
 * the user has for each before the session times out.
 */
class Configuration(
    var actions: List<Action> = listOf(Action.TiltLeft, Action.TiltRight, Action.TiltStraight),
    var actionTimeout: Long = 10_000L
)
