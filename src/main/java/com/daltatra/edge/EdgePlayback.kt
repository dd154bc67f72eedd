package com.daltatra.edge

import android.net.Uri

/**
 * Private, so this class is visible only inside this file.
 */
private data class EdgePlayback(
    val title: String,
    val uri: Uri,
    val rtsp: Boolean,
)
