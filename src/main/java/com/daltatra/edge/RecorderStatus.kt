/*
 * Per-camera recorder state; bytes defaults to zero and lastFrameAt to null.
 */
package com.daltatra.edge

data class RecorderStatus(
    val cameraId: String,
    val state: String,
    val message: String,
    val bytes: Long = 0L,
    val lastFrameAt: Long? = null,
)
