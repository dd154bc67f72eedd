package com.daltatra.edge

import kotlin.math.abs

/**
 * Converts a wrapping RTP timestamp, already in microseconds, into a
 * continuous microsecond timeline that starts at zero. Jumps of more than
 * 10 seconds that are not a wrap are rejected.
 */
class RtpVideoClock {
    private var epoch = 0L
    private var origin: Long? = null
    private var previous: Long? = null

    fun presentationTimeUs(raw: Long): Long {
        require(raw in 0..WRAP_US)
        // A fall of more than half the wrap range counts as a wrap; any other jump over 10 s
        // throws before state changes.
        previous?.let { last ->
            when (val delta = raw - last) {
                in Long.MIN_VALUE until -(WRAP_US / 2) -> epoch += WRAP_US
                else -> require(abs(delta) <= 10_000_000L) { "RTP clock discontinuity" }
            }
        }
        previous = raw
        val absolute = epoch + raw
        // The first sample sets the origin, so output starts at 0.
        if (origin == null) origin = absolute
        return absolute - checkNotNull(origin)
    }

    companion object {
        // 2^32 ticks of the 90 kHz RTP clock are 47,721,858,844.4 µs.
        val WRAP_US = 47_721_858_844L
    }
}
