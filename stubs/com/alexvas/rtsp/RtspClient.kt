/*
 * execute drives one session over the given socket: play sends each request through request and
 * send, which read messages with next. Interleaved RTP frames go from next to rtp, which
 * depacketizes NAL units into an access-unit buffer that flush hands to the listener. The fields
 * cseq, session and authorization are shared by every request. The fields unit, unitTime, fragment
 * and expected carry depacketizing state from one packet to the next.
 */
package com.alexvas.rtsp

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException
import java.net.Socket
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.random.Random

// Stands in for the RTSP client library com.alexvas.rtsp (RtspClient), which the registry does not
// serve; written from its caller, RecorderEngine. Over the socket it is given it plays the video
// track of an H.264/H.265 camera over RTSP/TCP interleaved and hands on each access unit in
// Annex-B form. Audio and application tracks are never set up.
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
        internal var user: String? = null
        internal var password: String? = null
        internal var userAgent: String? = null
        /**
         * requestVideo, requestAudio and requestApplication ignore their argument. The video track
         * is always set up and audio or application tracks never are, whatever was asked, whereas
         * the library's builder honours these flags.
         */
        fun requestVideo(value: Boolean) = this
        fun requestAudio(value: Boolean) = this
        fun requestApplication(value: Boolean) = this
        fun withTransport(value: Transport) = this
        fun withCredentials(user: String?, password: String?) = apply { this.user = user; this.password = password }
        fun withDebug(value: Boolean) = this
        fun withUserAgent(value: String?) = apply { userAgent = value }
        fun build() = RtspClient(this)
    }

    private class Response(val status: Int, val headers: List<Pair<String, String>>, val body: String) {
        fun header(name: String) = headers.firstOrNull { it.first.equals(name, true) }?.second
    }
    private class Unauthorized : IOException("RTSP 401")

    private val listener = builder.listener
    private val input by lazy { DataInputStream(builder.socket.getInputStream().buffered()) }
    private val output by lazy { builder.socket.getOutputStream() }
    private var cseq = 0
    private var session: String? = null
    private var base = builder.url
    /** Builds the Authorization value for a method and URI once a 401 has named the scheme. */
    private var authorization: ((String, String) -> String)? = null
    private var channel = 0
    private var h265 = false
    private var playing = false
    private val unit = ByteArrayOutputStream()
    private var unitTime = -1L
    private var fragment: ByteArrayOutputStream? = null
    private var expected = -1

    /**
     * Returns when exitFlag is set or the camera hangs up; other failures call onRtspFailed and
     * throw, so the caller reconnects. A socket closed after exitFlag ends it quietly.
     */
    fun execute() {
        listener.onRtspConnecting()
        try {
            play()
        } catch (_: Unauthorized) {
            listener.onRtspFailedUnauthorized()
        } catch (error: Exception) {
            if (!builder.exitFlag.get()) {
                listener.onRtspFailed(error.message)
                throw error
            }
        } finally {
            listener.onRtspDisconnecting()
            // Best effort: after stop() the socket is already closed.
            if (session != null) runCatching { write("TEARDOWN", base) }
            listener.onRtspDisconnected()
        }
    }

    private fun play() {
        request("OPTIONS", builder.url)
        val describe = request("DESCRIBE", builder.url, "Accept: application/sdp")
        base = describe.header("Content-Base") ?: builder.url
        val (info, control) = sdp(describe.body)
        val track = info.videoTrack
        // Without a usable video track nothing is set up; the listener decides what that means.
        if (track == null || track.videoCodec < 0) return listener.onRtspConnected(info)
        h265 = track.videoCodec == VIDEO_CODEC_H265
        val setup = request("SETUP", resolve(control), "Transport: RTP/AVP/TCP;unicast;interleaved=0-1")
        val sessionHeader = setup.header("Session") ?: throw IOException("RTSP SETUP without a session")
        session = sessionHeader.substringBefore(';').trim()
        channel = number("interleaved", setup.header("Transport").orEmpty()) ?: 0
        // A request every half session timeout (at least 5 s) keeps the session alive.
        val keepAliveNs = (number("timeout", sessionHeader) ?: 60).coerceIn(10, 3600) * 500_000_000L
        request("PLAY", base, "Range: npt=0.000-")
        listener.onRtspConnected(info)
        playing = true
        var keptAlive = System.nanoTime()
        while (!builder.exitFlag.get()) {
            val first = input.read()
            if (first < 0) return
            // Keep-alive answers arrive between frames and are dropped.
            next(first)
            if (System.nanoTime() - keptAlive > keepAliveNs) {
                write("OPTIONS", builder.url)
                keptAlive = System.nanoTime()
            }
        }
    }

    private fun request(method: String, uri: String, vararg extra: String): Response {
        var response = send(method, uri, *extra)
        // One retry with the scheme the camera asked for; a 401 after that is a rejected login.
        if (response.status == 401 && authorization == null && !builder.user.isNullOrEmpty()) {
            authorization = challenge(response) ?: throw Unauthorized()
            response = send(method, uri, *extra)
        }
        if (response.status == 401) throw Unauthorized()
        if (response.status !in 200..299) throw IOException("RTSP $method: ${response.status}")
        return response
    }

    private fun send(method: String, uri: String, vararg extra: String): Response {
        write(method, uri, *extra)
        while (true) {
            val first = input.read()
            if (first < 0) throw EOFException("RTSP connection closed")
            next(first)?.let { return it }
        }
    }

    private fun write(method: String, uri: String, vararg extra: String) {
        val text = StringBuilder("$method $uri RTSP/1.0\r\nCSeq: ${++cseq}\r\n")
        builder.userAgent?.let { text.append("User-Agent: $it\r\n") }
        authorization?.let { text.append("Authorization: ${it(method, uri)}\r\n") }
        session?.let { text.append("Session: $it\r\n") }
        extra.forEach { text.append(it).append("\r\n") }
        output.write(text.append("\r\n").toString().toByteArray())
        output.flush()
    }

    /** Reads one message after its first byte: returns a response, handles an interleaved frame. */
    private fun next(first: Int): Response? {
        if (first == '$'.code) {
            val number = input.readUnsignedByte()
            val packet = ByteArray(input.readUnsignedShort())
            input.readFully(packet)
            // Frames before PLAY has answered and RTCP on the odd channel are dropped.
            if (playing && number == channel) rtp(packet)
            return null
        }
        val lines = mutableListOf<String>()
        val line = StringBuilder().append(first.toChar())
        while (true) {
            val value = input.read()
            if (value < 0) throw EOFException("RTSP connection closed")
            if (value != '\n'.code) line.append(value.toChar())
            else if (line.trimEnd('\r').isEmpty()) break
            else lines += line.trimEnd('\r').toString().also { line.clear() }
        }
        val status = lines.firstOrNull()?.takeIf { it.startsWith("RTSP/") }?.split(' ')?.getOrNull(1)?.toIntOrNull()
            ?: throw IOException("Not an RTSP response")
        val headers = lines.drop(1).map { it.substringBefore(':').trim() to it.substringAfter(':').trim() }
        val body = ByteArray(headers.firstOrNull { it.first.equals("Content-Length", true) }?.second?.toIntOrNull() ?: 0)
        input.readFully(body)
        return Response(status, headers, String(body))
    }

    private fun challenge(response: Response): ((String, String) -> String)? {
        val offers = response.headers.filter { it.first.equals("WWW-Authenticate", true) }.map { it.second }
        val user = builder.user.orEmpty()
        val password = builder.password.orEmpty()
        // Digest is preferred when the camera offers both, since it does not send the password.
        offers.firstOrNull { it.startsWith("Digest ", true) }?.let { offer ->
            val fields = Regex("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|([^,\\s]+))").findAll(offer.substring(7))
                .associate { it.groupValues[1].lowercase() to it.groupValues[2].ifEmpty { it.groupValues[3] } }
            val realm = fields["realm"].orEmpty()
            val nonce = fields["nonce"].orEmpty()
            val qop = fields["qop"]?.split(',')?.any { it.trim() == "auth" } == true
            val secret = md5("$user:$realm:$password")
            var count = 0
            return { method, uri ->
                val nc = "%08x".format(++count)
                val cnonce = "%08x".format(Random.nextInt())
                val tail = if (qop) "$nonce:$nc:$cnonce:auth" else nonce
                buildString {
                    append("Digest username=\"$user\", realm=\"$realm\", nonce=\"$nonce\", uri=\"$uri\", ")
                    append("response=\"${md5("$secret:$tail:${md5("$method:$uri")}")}\"")
                    fields["opaque"]?.let { append(", opaque=\"$it\"") }
                    if (qop) append(", qop=auth, nc=$nc, cnonce=\"$cnonce\"")
                }
            }
        }
        if (offers.none { it.startsWith("Basic", true) }) return null
        val basic = "Basic " + Base64.getEncoder().encodeToString("$user:$password".toByteArray())
        return { _, _ -> basic }
    }

    /** The first video section of the SDP: its codec, parameter sets and control attribute. */
    private fun sdp(text: String): Pair<SdpInfo, String?> {
        val lines = text.lines().map(String::trim).dropWhile { !it.startsWith("m=video ") }
        if (lines.isEmpty()) return SdpInfo(null) to null
        val media = lines.take(1) + lines.drop(1).takeWhile { !it.startsWith("m=") }
        val type = media[0].split(' ').getOrNull(3)
        fun attribute(name: String) = media.firstOrNull { it.startsWith("a=$name") }?.substringAfter(':')
        val encoding = attribute("rtpmap:$type ")?.substringAfter(' ')?.substringBefore('/')?.uppercase()
        val codec = when (encoding) { "H264" -> VIDEO_CODEC_H264; "H265", "HEVC" -> VIDEO_CODEC_H265; else -> -1 }
        val format = attribute("fmtp:$type ")?.substringAfter(' ').orEmpty().split(';')
            .associate { it.substringBefore('=').trim().lowercase() to it.substringAfter('=', "").trim() }
        // Each set is handed on with a start code, several of one kind joined.
        fun sets(value: String?, keep: (ByteArray) -> Boolean = { true }) = value.orEmpty().split(',')
            .mapNotNull { runCatching { Base64.getDecoder().decode(it.trim()) }.getOrNull()?.takeIf { it.isNotEmpty() && keep(it) } }
            .takeIf { it.isNotEmpty() }?.fold(ByteArray(0)) { all, set -> all + START + set }
        val track = if (codec == VIDEO_CODEC_H264) {
            val all = format["sprop-parameter-sets"]
            VideoTrack(codec, sets(all) { it[0].toInt() and 0x1F == 7 }, sets(all) { it[0].toInt() and 0x1F == 8 }, null)
        } else {
            VideoTrack(codec, sets(format["sprop-sps"]), sets(format["sprop-pps"]), sets(format["sprop-vps"]))
        }
        return SdpInfo(track) to attribute("control:")
    }

    private fun resolve(control: String?): String = when {
        control == null || control == "*" -> base
        control.startsWith("rtsp://", true) || control.startsWith("rtsps://", true) -> control
        else -> base.trimEnd('/') + "/" + control
    }

    private fun rtp(packet: ByteArray) {
        if (packet.size < 12) return
        val flags = packet[0].toInt()
        if (flags and 0xC0 != 0x80) return
        var start = 12 + (flags and 0x0F) * 4
        if (flags and 0x10 != 0) {
            if (start + 4 > packet.size) return
            start += 4 + packet.u16(start + 2) * 4
        }
        val end = packet.size - if (flags and 0x20 != 0) packet.last().toInt() and 0xFF else 0
        if (start >= end) return
        val sequence = packet.u16(2)
        // A lost packet spoils the fragment in progress.
        if (sequence != expected) fragment = null
        expected = (sequence + 1) and 0xFFFF
        val time = (packet.u16(4).toLong() shl 16) or packet.u16(6).toLong()
        // A new timestamp closes the access unit before it.
        if (time != unitTime) {
            flush()
            fragment = null
            unitTime = time
        }
        val head = packet[start].toInt() and 0xFF
        if (!h265) {
            when (head and 0x1F) {
                in 1..23 -> add(packet, start, end)
                24 -> aggregate(packet, start + 1, end)
                28 -> if (start + 2 < end) part(packet, start + 1, byteArrayOf(((head and 0xE0) or (packet[start + 1].toInt() and 0x1F)).toByte()), end)
            }
        } else if (start + 1 < end) {
            when (head shr 1 and 0x3F) {
                in 0..47 -> add(packet, start, end)
                48 -> aggregate(packet, start + 2, end)
                49 -> if (start + 3 < end) part(packet, start + 2, byteArrayOf(((head and 0x81) or ((packet[start + 2].toInt() and 0x3F) shl 1)).toByte(), packet[start + 1]), end)
            }
        }
        // The marker bit closes the access unit.
        if (packet[1].toInt() and 0x80 != 0) flush()
    }

    /** STAP-A (H.264) and AP (H.265): 16-bit sizes, each followed by one NAL unit. */
    private fun aggregate(packet: ByteArray, from: Int, end: Int) {
        var index = from
        while (index + 2 <= end) {
            val size = packet.u16(index)
            index += 2
            if (size == 0 || index + size > end) return
            add(packet, index, index + size)
            index += size
        }
    }

    /** FU-A (H.264) and FU (H.265): the FU header at [at], the rebuilt NAL header, then the data. */
    private fun part(packet: ByteArray, at: Int, header: ByteArray, end: Int) {
        val bits = packet[at].toInt()
        if (bits and 0x80 != 0) fragment = ByteArrayOutputStream().apply { write(header) }
        fragment?.write(packet, at + 1, end - at - 1)
        if (bits and 0x40 != 0) {
            fragment?.toByteArray()?.let { add(it, 0, it.size) }
            fragment = null
        }
    }

    private fun add(data: ByteArray, from: Int, to: Int) {
        unit.write(START)
        unit.write(data, from, to - from)
    }

    /** Hands on the access unit with its 90 kHz RTP time in µs, 0..RtpVideoClock.WRAP_US. */
    private fun flush() {
        if (unit.size() == 0) return
        val data = unit.toByteArray()
        unit.reset()
        listener.onRtspVideoNalUnitReceived(data, 0, data.size, unitTime * 1_000_000 / 90_000)
    }

    private fun number(name: String, text: String) = Regex("$name=(\\d{1,6})").find(text)?.groupValues?.get(1)?.toInt()
    private fun ByteArray.u16(at: Int) = ((this[at].toInt() and 0xFF) shl 8) or (this[at + 1].toInt() and 0xFF)
    private fun md5(text: String) = MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    companion object {
        const val VIDEO_CODEC_H264 = 0
        const val VIDEO_CODEC_H265 = 1
        private val START = byteArrayOf(0, 0, 0, 1)
    }
}
