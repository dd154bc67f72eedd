package com.daltatra.edge

import android.net.Uri

/**
 * What the player dialog opens: a recording's file, or a camera's RTSP stream when rtsp is true.
 */
data class EdgePlayback(
    val title: String,
    val uri: Uri,
    val rtsp: Boolean,
)
