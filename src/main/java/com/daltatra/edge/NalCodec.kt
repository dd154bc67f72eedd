/*
 * Classifies H.264 and H.265 NAL units: type() reads the unit type from the first header byte, and
 * the predicates sort that type into parameter-set, video or key-frame groups for each codec.
 */
package com.daltatra.edge

import android.media.MediaFormat

enum class NalCodec(
        val label: String,
        val mime: String,
        val parameterTypes: List<Int>,
) {
    H264("H.264", MediaFormat.MIMETYPE_VIDEO_AVC, listOf(7, 8)),
    H265("H.265", MediaFormat.MIMETYPE_VIDEO_HEVC, listOf(32, 33, 34));

    fun type(unit: ByteArray): Int {
        require(unit.size >= if (this == H264) 1 else 2)
        // The forbidden zero bit must be clear.
        require((unit[0].toInt() and 0x80) == 0)
        // Example: header byte 0x65 gives H.264 type 5, a key frame; for H.265, 0x40 shifted right
        // one bit gives 32, a parameter set.
        return if (this == H264) unit[0].toInt() and 0x1f
        else unit[0].toInt().ushr(1) and 0x3f
    }

    fun isParameter(type: Int): Boolean = type in parameterTypes
    fun isVideo(type: Int): Boolean = if (this == H264) type in 1..5 else type in 0..31
    fun isKey(type: Int): Boolean = if (this == H264) type == 5 else type in 16..21
}
