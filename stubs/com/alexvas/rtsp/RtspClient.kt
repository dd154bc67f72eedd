package com.alexvas.rtsp

import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean

// SCAFFOLD: replaced by the working client replacement.
class RtspClient private constructor(private val builder: Builder) {
    enum class Transport { TCP }
    class VideoTrack(val videoCodec: Int, val sps: ByteArray?, val pps: ByteArray?, val vps: ByteArray?)
    class SdpInfo(val videoTrack: VideoTrack?)
    interface RtspClientListener {
        fun onRtspConnecting()
        fun onRtspConnected(sdpInfo: SdpInfo)
        fun onRtspVideoNalUnitReceived(data: ByteArray, offset: Int, length: Int, timestamp: Long)
        fun onRtspAudioSampleReceived(data: ByteArray, offset: Int, length: Int, timestamp: Long)
        fun onRtspApplicationDataReceived(data: ByteArray, offset: Int, length: Int, timestamp: Long)
        fun onRtspDisconnecting()
        fun onRtspDisconnected()
        fun onRtspFailedUnauthorized()
        fun onRtspFailed(message: String?)
    }
    class Builder(val socket: Socket, val url: String, val exitFlag: AtomicBoolean, val listener: RtspClientListener) {
        fun requestVideo(value: Boolean) = this
        fun requestAudio(value: Boolean) = this
        fun requestApplication(value: Boolean) = this
        fun withTransport(value: Transport) = this
        fun withCredentials(user: String?, password: String?) = this
        fun withDebug(value: Boolean) = this
        fun withUserAgent(value: String?) = this
        fun build() = RtspClient(this)
    }
    fun execute(): Unit = throw UnsupportedOperationException()
    companion object { const val VIDEO_CODEC_H264 = 0; const val VIDEO_CODEC_H265 = 1 }
}
