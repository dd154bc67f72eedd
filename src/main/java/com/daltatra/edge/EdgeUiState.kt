/*
 * Holds one immutable snapshot of edge state for display; only the configuration must be supplied,
 * and every other field defaults to empty, false, zero or null.
 */
package com.daltatra.edge

data class EdgeUiState(
    val config: EdgeConfig,
    val running: Boolean = false,
    val statuses: List<RecorderStatus> = emptyList(),
    val recordings: List<RecordingRecord> = emptyList(),
    val archiveBytes: Long = 0,
    val serverAddresses: List<String> = emptyList(),
    val certificateReady: Boolean = false,
    val certificateFingerprint: String = "",
    val error: String? = null,
    val captureBusy: Boolean = false
)
