package com.daltatra.edge

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.rtsp.RtspMediaSource
import androidx.media3.ui.PlayerView

@Composable
fun EdgePlaybackDialog(playback: EdgePlayback, lifecycle: Lifecycle, onClose: () -> Unit) {
    val activity = LocalContext.current as MainActivity
    var error by remember(playback) { mutableStateOf<String?>(null) }
    // One player per opened item; a camera goes over RTSP with interleaved TCP, a recording is its file.
    val player = remember(playback) {
        ExoPlayer.Builder(activity).build().apply {
            if (playback.rtsp) {
                setMediaSource(RtspMediaSource.Factory().setForceUseRtpTcp(true).createMediaSource(MediaItem.fromUri(playback.uri)))
            } else {
                setMediaItem(MediaItem.fromUri(playback.uri))
            }
            addListener(object : Player.Listener {
                override fun onPlayerError(failure: PlaybackException) {
                    error = "Не удалось воспроизвести: ${failure.cause?.message ?: failure.errorCodeName}"
                }
            })
            playWhenReady = true
            prepare()
        }
    }
    // Released when the dialog leaves composition, whichever way it was closed.
    DisposableEffect(player) { onDispose { player.release() } }
    // Playback pauses when the activity goes to the background; the user resumes it.
    DisposableEffect(lifecycle, player) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) player.pause()
        }
        lifecycle.addObserver(observer)
        OnDisposeObserverResult(activity, observer)
    }
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        MaterialTheme(colorScheme = darkColorScheme(primary = Color(0xFFD5FC79), background = Color(0xFF101513))) {
            Surface(Modifier.fillMaxWidth().padding(16.dp)) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(playback.title, style = MaterialTheme.typography.titleLarge)
                    AndroidView(
                        factory = { PlayerView(it).apply { this.player = player } },
                        modifier = Modifier.fillMaxWidth().height(240.dp),
                    )
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    TextButton(onClick = onClose) { Text("Закрыть") }
                }
            }
        }
    }
}
