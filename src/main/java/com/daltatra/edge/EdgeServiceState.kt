/*
 * Snapshot of the service: running flag, recorder statuses, addresses and an optional error.
 */
package com.daltatra.edge

data class EdgeServiceState(
    val running: Boolean = false,
    val statuses: List<RecorderStatus> = emptyList(),
    val addresses: List<String> = emptyList(),
    val error: String? = null,
)
