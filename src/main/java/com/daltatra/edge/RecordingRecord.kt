/*
 * Metadata for one saved recording, with its start time and duration in milliseconds.
 */
package com.daltatra.edge

data class RecordingRecord(
    val id: String,
    val cameraId: String,
    val cameraName: String,
    val startedAtMs: Long,
    val durationMs: Long,
    val bytes: Long,
    val fileName: String,
)
