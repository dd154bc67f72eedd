package com.daltatra.edge

import com.alexvas.rtsp.RtspClient
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Test

class RtspDepacketizerTest {
    private var sequence = 0

    @Test fun fragmentedAndAggregatedPacketsRebuildAnnexBAccessUnits() {
        // STAP-A with SPS and PPS, then an IDR in two FU-A parts; the marker bit closes the unit.
        // A new timestamp closes the next one, and the last RTP time stays within the wrap range.
        val h264 = play(
            "H264/90000", "packetization-mode=1;sprop-parameter-sets=Z0IAHg==,aM4G4g==",
            rtp(90_000, false, "18 0004 6742001e 0004 68ce06e2"),
            rtp(90_000, false, "7c 85 0102"),
            rtp(90_000, true, "7c 45 03"),
            rtp(93_000, false, "41 09"),
            rtp(0xFFFFFFFFL, true, "41 08"),
        )
        assertEquals(
            listOf(
                "sps 000000016742001e pps 0000000168ce06e2 vps null",
                "000000016742001e0000000168ce06e20000000165010203@1000000",
                "000000014109@1033333",
                "000000014108@47721858833",
            ),
            h264,
        )
        // The recorder's clock accepts the highest time the client can hand on.
        RtpVideoClock().presentationTimeUs(47_721_858_833)
        // AP with VPS and SPS, then an IDR_W_RADL (type 19) in two FU parts.
        val h265 = play(
            "H265/90000", "sprop-vps=QAEM;sprop-sps=QgEB;sprop-pps=RAHA",
            rtp(3_000, false, "6001 0003 40010c 0003 420101"),
            rtp(3_000, false, "6201 93 0102"),
            rtp(3_000, true, "6201 53 03"),
        )
        assertEquals(
            listOf(
                "sps 00000001420101 pps 000000014401c0 vps 0000000140010c",
                "0000000140010c00000001420101000000012601010203@33333",
            ),
            h265,
        )
    }

    /**
     * A camera that speaks just enough RTSP: Digest login on DESCRIBE, the track's control under
     * Content-Base, the session carried to PLAY, then the packets on channel 0 and a close.
     */
    private fun play(rtpmap: String, fmtp: String, vararg packets: ByteArray): List<String> {
        val result = mutableListOf<String>()
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            val base = "rtsp://127.0.0.1:${server.localPort}/cam"
            val sdp = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=control:*\r\nm=video 0 RTP/AVP 96\r\n" +
                "a=rtpmap:96 $rtpmap\r\na=fmtp:96 $fmtp\r\na=control:track1\r\n"
            val digest = md5("${md5("edge:cam:secret")}:n1:${md5("DESCRIBE:$base")}")
            val camera = thread {
                server.accept().use { peer ->
                    val reader = peer.getInputStream().bufferedReader()
                    val output = peer.getOutputStream()
                    while (true) {
                        val head = generateSequence { reader.readLine()?.takeIf(String::isNotEmpty) }.toList()
                        if (head.isEmpty()) break
                        val (method, uri) = head[0].split(' ')
                        val cseq = head.first { it.startsWith("CSeq:") }
                        fun reply(status: String, headers: String = "", body: String = "") = output.write(
                            "RTSP/1.0 $status\r\n$cseq\r\n${headers}Content-Length: ${body.length}\r\n\r\n$body".toByteArray(),
                        )
                        when {
                            method == "OPTIONS" -> reply("200 OK")
                            method == "DESCRIBE" && head.none { it.contains("response=\"$digest\"") } ->
                                reply("401 Unauthorized", "WWW-Authenticate: Basic realm=\"cam\"\r\nWWW-Authenticate: Digest realm=\"cam\", nonce=\"n1\"\r\n")
                            method == "DESCRIBE" -> reply("200 OK", "Content-Base: $base/\r\n", sdp)
                            method == "SETUP" && uri == "$base/track1" ->
                                reply("200 OK", "Session: s1;timeout=60\r\nTransport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n")
                            method == "PLAY" && "Session: s1" in head -> {
                                reply("200 OK")
                                packets.forEach { output.write(byteArrayOf(36, 0, (it.size shr 8).toByte(), it.size.toByte()) + it) }
                                break
                            }
                            else -> reply("400 Bad Request")
                        }
                    }
                }
            }
            val listener = object : RtspClient.RtspClientListener {
                override fun onRtspConnecting() = Unit
                override fun onRtspConnected(sdpInfo: RtspClient.SdpInfo) {
                    val track = sdpInfo.videoTrack!!
                    result += "sps ${track.sps?.hex()} pps ${track.pps?.hex()} vps ${track.vps?.hex()}"
                }
                override fun onRtspVideoNalUnitReceived(data: ByteArray, offset: Int, length: Int, timestamp: Long) {
                    result += data.copyOfRange(offset, offset + length).hex() + "@$timestamp"
                }
                override fun onRtspAudioSampleReceived(data: ByteArray, offset: Int, length: Int, timestamp: Long) = Unit
                override fun onRtspApplicationDataReceived(data: ByteArray, offset: Int, length: Int, timestamp: Long) = Unit
                override fun onRtspDisconnecting() = Unit
                override fun onRtspDisconnected() = Unit
                override fun onRtspFailedUnauthorized() { result += "unauthorized" }
                override fun onRtspFailed(message: String?) { result += "failed $message" }
            }
            RtspBoundedSocket(Socket("127.0.0.1", server.localPort)).use { socket ->
                RtspClient.Builder(socket, base, AtomicBoolean(), listener).withCredentials("edge", "secret").build().execute()
            }
            camera.join()
        }
        return result
    }

    private fun rtp(time: Long, marker: Boolean, payload: String): ByteArray {
        val number = sequence++
        val header = byteArrayOf(
            0x80.toByte(), (96 or if (marker) 0x80 else 0).toByte(), (number shr 8).toByte(), number.toByte(),
            (time shr 24).toByte(), (time shr 16).toByte(), (time shr 8).toByte(), time.toByte(), 0, 0, 0, 1,
        )
        return header + payload.replace(" ", "").chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    }

    private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }
    private fun md5(text: String) = MessageDigest.getInstance("MD5").digest(text.toByteArray()).hex()
}
