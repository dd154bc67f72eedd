package com.daltatra.edge

import androidx.compose.runtime.Composable
import androidx.lifecycle.Lifecycle

// SCAFFOLD
@Composable
fun EdgePlaybackDialog(playback: EdgePlayback, lifecycle: Lifecycle, onClose: () -> Unit) {}
