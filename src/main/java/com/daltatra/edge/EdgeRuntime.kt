/*
 * Holds the service state process-wide: code in this package writes mutableState, and others
 * observe it through state.
 */
package com.daltatra.edge

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object EdgeRuntime {
    internal val generation = AtomicLong()
    internal val mutableState = MutableStateFlow(EdgeServiceState())
    /**
     * Read-only view of mutableState; collectors receive its latest value.
     */
    val state: StateFlow<EdgeServiceState> = mutableState.asStateFlow()
}
