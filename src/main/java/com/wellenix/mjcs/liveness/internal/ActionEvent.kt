package com.wellenix.mjcs.liveness.internal

import com.wellenix.idfb.liveness.models.Action

/** The action the liveness view is to show; null when the engine asks for none. */
class ActionEvent(val actionEvent: Action?)
