package com.daltatra.edge

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object PhoneCameraRuntime {
    /**
     * Internal: only PhoneCameraService writes state; screens get read-only state.
     */
    internal val mutableState = MutableStateFlow(PhoneCameraState())
    val state: StateFlow<PhoneCameraState> = mutableState.asStateFlow()
}
