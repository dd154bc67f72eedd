/*
 * Unlike Media3's RtspMediaSource, which streams RTSP, this one reads nothing: preparing does
 * nothing and refreshing source info always throws IOException, while setForceUseRtpTcp ignores
 * its argument.
 */
package androidx.media3.exoplayer.rtsp

import androidx.media3.common.MediaItem
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.source.BaseMediaSource
import androidx.media3.exoplayer.source.MediaPeriod
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.upstream.Allocator
import java.io.IOException

/**
 * Stand-in for Media3's RTSP module (androidx.media3:media3-exoplayer-rtsp), which the registry does
 * not serve. A player's network source is a renderer part: this one only lets the dialog's code
 * build and prepare a player, then ends in a player error that the dialog shows. No stream is read.
 */
class RtspMediaSource private constructor(private val mediaItem: MediaItem) : BaseMediaSource() {
    class Factory {
        fun setForceUseRtpTcp(forceUseRtpTcp: Boolean): Factory = this
        fun createMediaSource(mediaItem: MediaItem): RtspMediaSource = RtspMediaSource(mediaItem)
    }

    override fun getMediaItem(): MediaItem = mediaItem
    override fun prepareSourceInternal(mediaTransferListener: TransferListener?) = Unit
    override fun maybeThrowSourceInfoRefreshError(): Unit =
        throw IOException("RTSP-просмотр недоступен в этой сборке")
    override fun createPeriod(id: MediaSource.MediaPeriodId, allocator: Allocator, startPositionUs: Long): MediaPeriod =
        throw UnsupportedOperationException()
    override fun releasePeriod(mediaPeriod: MediaPeriod) = Unit
    override fun releaseSourceInternal() = Unit
}
