/*
 * Splits a byte buffer into units marked by start codes (00 00 01 or 00 00 00 01) and joins units
 * back with 4-byte codes. split copies each unit's payload, which runs up to the next start code.
 * join prefixes every unit with 00 00 00 01, so units split from 3-byte codes come back 4-byte.
 */
package com.daltatra.edge

import java.io.ByteArrayOutputStream

internal object AnnexB {
    fun hasPrefix(data: ByteArray): Boolean =
        prefixLength(data, 0, data.size) > 0

    fun split(data: ByteArray, offset: Int, length: Int): List<ByteArray> {
        // Caps input at 4 MiB; the last check keeps offset + length within data without
        // overflowing.
        require(offset in 0..data.size && length in 1..(4 * 1024 * 1024) && offset <= data.size - length)
        val end = offset + length
        // The buffer must begin with a start code, so leading bytes before the first code are
        // rejected, not dropped.
        require(prefixLength(data, offset, end) > 0)
        val result = ArrayList<ByteArray>()
        var index = offset
        while (index < end) {
            val prefix = prefixLength(data, index, end)
            require(prefix > 0)
            val start = index + prefix
            index = start
            // Scans byte by byte; a run like 00 00 00 01 is caught as a 4-byte code at its first
            // zero.
            while (index < end && prefixLength(data, index, end) == 0) index++
            require(index > start)
            result += data.copyOfRange(start, index)
            // A buffer holding more than 256 units fails.
            require(result.size <= 256)
        }
        return result
    }

    fun join(units: List<ByteArray>): ByteArray {
        // Summed as Long so huge lists cannot overflow; an empty list gives 0 and fails. Units of
        // 10 and 20 bytes give 38.
        val total = units.fold(0L) { sum, unit -> sum + 4L + unit.size }
        require(total in 1L..(4L * 1024L * 1024L))
        val output = ByteArrayOutputStream(total.toInt())
        units.forEach { unit ->
            output.write(byteArrayOf(0, 0, 0, 1))
            output.write(unit)
        }
        return output.toByteArray()
    }

    /**
     * The 3-byte form is tested first; on 00 00 00 01 it fails at the third byte, so the 4-byte
     * branch matches.
     */
    private fun prefixLength(data: ByteArray, offset: Int, end: Int): Int = when {
        offset + 2 < end && data[offset] == 0.toByte() && data[offset + 1] == 0.toByte() &&
            data[offset + 2] == 1.toByte() -> 3
        offset + 3 < end && data[offset] == 0.toByte() && data[offset + 1] == 0.toByte() &&
            data[offset + 2] == 0.toByte() && data[offset + 3] == 1.toByte() -> 4
        else -> 0
    }
}
