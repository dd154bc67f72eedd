/*
 * Wraps an input stream and hands it out one complete unit at a time. Each refill reads a marker
 * byte, then either a '$'-prefixed interleaved binary frame or an RTSP response beginning with
 * 'R'; any other first byte aborts. A whole unit is validated before any of its bytes become
 * readable, so callers never see part of a rejected frame. An IOException during a refill closes
 * the source and leaves the stream permanently failed. Even-channel frames also feed per-channel
 * counters that cap each RTP timestamp group.
 */
package com.daltatra.edge

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.util.Locale

/**
 * Strictly parses interleaved RTP frames and byte-bounded RTSP responses, rejecting malformed or oversized input.
 */
internal class RtspBoundedInputStream(source: InputStream) : InputStream() {
    /**
     * Only this buffered copy is read, so the many single-byte requiredByte calls are served from
     * its 8192-byte buffer.
     */
    private val source = BufferedInputStream(source, 8192)
    private var buffered = ByteArray(0)
    private var offset = 0
    private var ended = false
    /**
     * Sticky: once a refill fails, every later read throws rather than parsing from wherever the
     * source was left.
     */
    private var failed = false
    /**
     * Indexed by the channel byte (0 to 255), so every possible channel has a slot.
     */
    private val units = arrayOfNulls<AccessUnit>(256)

    /**
     * Masking turns a negative byte such as 0xFF into 255, keeping -1 for end of stream.
     */
    override fun read(): Int = if (ensureData()) buffered[offset++].toInt() and 0xFF else -1

    override fun read(target: ByteArray, targetOffset: Int, length: Int): Int {
        if (targetOffset < 0 || length < 0 || length > target.size - targetOffset) {
            throw IndexOutOfBoundsException()
        }
        if (length == 0) return 0
        if (!ensureData()) return -1
        // A read never spans two units; it returns at most the rest of the current one.
        val count = minOf(length, buffered.size - offset)
        buffered.copyInto(target, targetOffset, offset, offset + count)
        offset += count
        return count
    }

    override fun available(): Int = buffered.size - offset
    override fun markSupported(): Boolean = false

    override fun close() {
        // Setting ended makes later reads return -1 once the emptied buffer is checked.
        ended = true
        buffered = ByteArray(0)
        offset = 0
        source.close()
    }

    private fun ensureData(): Boolean {
        if (failed) throw IOException("RTSP connection rejected")
        if (offset < buffered.size) return true
        if (ended) return false
        try {
            val marker = source.read()
            if (marker < 0) {
                ended = true
                return false
            }
            // The response parser receives the consumed 'R' as the start of its status line.
            buffered = when (marker) {
                '$'.code -> interleavedFrame()
                'R'.code -> rtspResponse(marker)
                else -> invalid()
            }
            offset = 0
            return true
        } catch (failure: IOException) {
            failed = true
            runCatching { source.close() }
            throw failure
        }
    }

    private fun interleavedFrame(): ByteArray {
        val channel = requiredByte()
        val high = requiredByte()
        val low = requiredByte()
        // Big-endian: high 0x01 and low 0x2C give 300 and a 304-byte packet that keeps the 4-byte
        // prefix.
        val length = high shl 8 or low
        val packet = ByteArray(length + 4)
        packet[0] = '$'.code.toByte()
        packet[1] = channel.toByte()
        packet[2] = high.toByte()
        packet[3] = low.toByte()
        readExactly(packet, 4, length)
        // Odd-channel payloads pass after length framing alone.
        if (channel % 2 == 0) validateAccessUnit(channel, packet, length)
        return packet
    }

    // The RTP packet starts after the 4-byte interleaved prefix, so RTP offsets are shifted by 4 in the packet.
    private fun validateAccessUnit(channel: Int, packet: ByteArray, length: Int) {
        if (length < 12 || packet[4].toInt() ushr 6 and 3 != 2) invalid()
        val flags = packet[4].toInt() and 0xFF
        // 12 fixed bytes plus 4 per CSRC; a first byte of 0x91 (version 2, extension bit, one
        // CSRC) gives 16.
        var headerLength = 12 + (flags and 0x0F) * 4
        if (headerLength > length) invalid()
        if (flags and 0x10 != 0) {
            if (headerLength + 4 > length) invalid()
            val extensionOffset = headerLength + 4
            // The extension length is in 32-bit words; with headerLength 16 and 2 words the header
            // grows to 16 + 4 + 8 = 28.
            val extensionWords = (packet[extensionOffset + 2].toInt() and 0xFF) shl 8 or (packet[extensionOffset + 3].toInt() and 0xFF)
            headerLength += 4 + extensionWords * 4
            if (headerLength > length) invalid()
        }
        if (flags and 0x20 != 0) {
            val padding = packet.last().toInt() and 0xFF
            if (padding == 0 || padding > length - headerLength) invalid()
        }
        val timestamp = packet.uint32(8)
        val ssrc = packet.uint32(12)
        val sequence = (packet[6].toInt() and 0xFF) shl 8 or (packet[7].toInt() and 0xFF)
        var unit = units[channel]
        // A new SSRC on a channel discards that channel's earlier counters.
        if (unit == null || unit.ssrc != ssrc) {
            unit = AccessUnit(timestamp, ssrc).also { units[channel] = it }
        }
        // Duplicate or older packets are not counted again.
        val difference = (sequence - unit.sequence) and 0xFFFF
        // Sequence numbers wrap modulo 65536: after 65535, a new 0 gives difference 1 and counts,
        // while 65534 gives 65535 and is skipped.
        if (unit.sequence >= 0 && (difference == 0 || difference >= 32768)) return
        // A changed timestamp starts a new access unit, so the limits apply per timestamp.
        if (unit.timestamp != timestamp) {
            unit.timestamp = timestamp
            unit.bytes = 0
            unit.packets = 0
        }
        unit.sequence = sequence
        // The counted size includes each packet's 4-byte interleaved prefix.
        unit.bytes += packet.size
        unit.packets += 1
        if (unit.bytes > MAX_ACCESS_UNIT_BYTES || unit.packets > MAX_ACCESS_UNIT_PACKETS) invalid()
    }

    private fun rtspResponse(first: Int): ByteArray {
        val header = ByteArrayOutputStream(1024)
        val status = readLine(header, first)
        if (!STATUS.matches(status)) invalid()
        var headers = 0
        var contentLength: Int? = null
        while (true) {
            val line = readLine(header)
            if (line.isEmpty()) break
            headers += 1
            // The blank line ending the headers is not counted, so up to 64 header lines pass.
            if (headers > MAX_HEADERS) invalid()
            val separator = line.indexOf(':')
            if (separator <= 0 || line.substring(0, separator).any { it !in 'A'..'Z' && it !in 'a'..'z' && it !in '0'..'9' && it !in HEADER_PUNCTUATION }) invalid()
            val value = line.substring(separator + 1).trim(' ', '\t')
            // Content-Length must appear once, have 1 to 10 digits and not exceed MAX_BODY_BYTES;
            // parsing as Long first keeps 9999999999 from overflowing Int. Any Transfer-Encoding
            // header is rejected.
            when (line.substring(0, separator).lowercase(Locale.ROOT)) {
                "content-length" -> contentLength = value.takeIf { contentLength == null && it.isNotEmpty() && it.length <= 10 && it.all { char -> char in '0'..'9' } }?.toLongOrNull()?.takeIf { it <= MAX_BODY_BYTES }?.toInt() ?: invalid()
                "transfer-encoding" -> invalid()
            }
        }
        val body = ByteArray(contentLength ?: 0)
        readExactly(body, 0, body.size)
        // ISO-8859-1 maps bytes one-to-one, so the case-insensitive multiline search rejects any
        // line starting with an a=crypto: attribute.
        if (CRYPTO_LINE.containsMatchIn(String(body, Charsets.ISO_8859_1))) invalid()
        // The result equals the bytes read, since header already holds every line with its CRLF.
        return header.toByteArray() + body
    }

    private fun readLine(header: ByteArrayOutputStream, first: Int? = null): String {
        val line = ByteArrayOutputStream(128)
        var value = first ?: requiredByte()
        // Running into either limit falls through to the rejection below.
        while (line.size() < MAX_LINE_BYTES && header.size() < MAX_HEADER_BYTES) {
            header.write(value)
            if (value == '\r'.code) {
                // CR must be followed by LF; a bare LF fails the printable check below.
                if (requiredByte() != '\n'.code || header.size() >= MAX_HEADER_BYTES) invalid()
                header.write('\n'.code)
                return line.toString(Charsets.US_ASCII.name())
            }
            if (value != '\t'.code && value !in 32..126) invalid()
            line.write(value)
            value = requiredByte()
        }
        invalid()
    }

    private fun requiredByte(): Int = source.read().takeIf { it >= 0 } ?: throw EOFException("Incomplete RTSP frame")

    private fun readExactly(target: ByteArray, start: Int, length: Int) {
        var position = start
        val end = start + length
        while (position < end) {
            val read = source.read(target, position, end - position)
            when {
                read < 0 -> throw EOFException("Incomplete RTSP frame")
                // One blocking single-byte read guarantees progress when a bulk read returns zero.
                read == 0 -> target[position++] = requiredByte().toByte()
                else -> position += read
            }
        }
    }

    private fun ByteArray.uint32(at: Int): Long = ((this[at].toLong() and 255) shl 24) or ((this[at + 1].toLong() and 255) shl 16) or
        ((this[at + 2].toLong() and 255) shl 8) or (this[at + 3].toLong() and 255)

    private fun invalid(): Nothing = throw IOException("Invalid or oversized RTSP frame")

    /**
     * sequence starts at -1 so the first packet after a reset is always counted.
     */
    private data class AccessUnit(var timestamp: Long, var ssrc: Long, var bytes: Int = 0, var packets: Int = 0, var sequence: Int = -1)

    companion object {
        const val MAX_ACCESS_UNIT_BYTES = 4 * 1024 * 1024
        const val MAX_ACCESS_UNIT_PACKETS = 8192
        const val MAX_BODY_BYTES = 64 * 1024
        const val MAX_HEADER_BYTES = 16 * 1024
        const val MAX_HEADERS = 64
        const val MAX_LINE_BYTES = 2048
        private const val HEADER_PUNCTUATION = "!#$%&'*+-.^_`|~"
        private val STATUS = Regex("RTSP/1\\.0 [1-5][0-9]{2}( [\\x20-\\x7e]*)?")
        private val CRYPTO_LINE = Regex("(?im)^[ \\t]*a[ \\t]*=[ \\t]*crypto[ \\t]*:")
    }
}
