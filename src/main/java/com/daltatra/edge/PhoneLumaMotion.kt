/*
 * Detects motion by comparing each grayscale frame with the previous one, skipping zone cells
 * marked 'X'. A median brightness shift is subtracted so lighting changes do not count, then
 * pixels differing by at least a sensitivity-based threshold are counted. Motion needs two
 * consecutive qualifying frames, judged by changed percentage or by changed pixels inside object
 * boxes.
 */
package com.daltatra.edge

import com.daltatra.edge.PhoneMotionSettings.Companion.COLUMNS
import com.daltatra.edge.PhoneMotionSettings.Companion.ROWS
import kotlin.math.abs

class PhoneLumaMotion(private val settings: PhoneMotionSettings) {
    private var previous: ByteArray? = null
    private var previousWidth = 0
    private var previousHeight = 0
    private var previousAt = -1L
    /**
     * Consecutive qualifying frames, capped at 2; two are needed to report motion.
     */
    private var confirmations = 0
    private var objectConfirmations = 0

    fun process(luma: ByteArray, width: Int, height: Int, nowMs: Long, objects: List<MotionObject> = emptyList()): LumaMotionResult {
        require(width in 8..256 && height in 8..256 && luma.size == width * height && nowMs >= 0)
        val old = previous
        // Comparison needs matching size and a strictly later timestamp within 1500 ms; otherwise
        // counters reset and the result is warming up.
        val ready = old != null && width == previousWidth && height == previousHeight && nowMs > previousAt && nowMs - previousAt <= 1500
        // Stored even when not ready, so the next frame compares against this one.
        previous = luma.copyOf(); previousWidth = width; previousHeight = height; previousAt = nowMs
        val sanitizedObjects = objects.take(128).filter(MotionObject::valid)
        if (!ready || old == null) {
            confirmations = 0; objectConfirmations = 0
            return LumaMotionResult(false, 0f, false, true)
        }
        // Signed differences -255..255 are offset by 255 into 511 histogram bins.
        val raw = IntArray(511); val unmasked = IntArray(511); var observed = 0
        for (y in 0 until height) for (x in 0 until width) {
            val i = y * width + x; val diff = (luma[i].toInt() and 255) - (old[i].toInt() and 255) + 255
            raw[diff]++
            val cellY = y * ROWS / height; val cellX = x * COLUMNS / width
            if (settings.zones[cellY * COLUMNS + cellX] != 'X') { unmasked[diff]++; observed++ }
        }
        // Example: sensitivity 50 gives 48 - 20 = 28.
        val threshold = 48 - settings.sensitivity * 40 / 100
        fun median(bins: IntArray, count: Int): Int {
            // Returns the first bin whose running total exceeds half the count, converted back to
            // a signed difference; an empty histogram yields 0.
            var acc = 0; for (i in bins.indices) { acc += bins[i]; if (acc > count / 2) return i - 255 }
            return 0
        }
        val globalShift = median(raw, luma.size)
        // The global shift is used only if it agrees with the unmasked median within half the
        // threshold, e.g. 10 vs 20 with threshold 28 passes.
        val shift = if (abs(globalShift - median(unmasked, observed)) <= threshold / 2) globalShift else 0
        var changed = 0; var objectChanged = 0
        for (y in 0 until height) for (x in 0 until width) {
            val cellY = y * ROWS / height; val cellX = x * COLUMNS / width
            if (settings.zones[cellY * COLUMNS + cellX] == 'X') continue
            val i = y * width + x
            if (abs((luma[i].toInt() and 255) - (old[i].toInt() and 255) - shift) >= threshold) {
                changed++
                val normalizedX = (x + 0.5f) / width
                val normalizedY = (y + 0.5f) / height
                if (sanitizedObjects.any { normalizedX >= it.left && normalizedX < it.right && normalizedY >= it.top && normalizedY < it.bottom }) {
                    objectChanged++
                }
            }
        }
        val percent = if (observed == 0) 0f else changed * 100f / observed
        val ordinary = percent >= settings.minimumChangedPercent
        confirmations = if (ordinary) (confirmations + 1).coerceAtMost(2) else 0
        val objectBacked = objectChanged >= 4
        objectConfirmations = if (objectBacked) (objectConfirmations + 1).coerceAtMost(2) else 0
        val motion = confirmations >= 2 || objectConfirmations >= 2
        return LumaMotionResult(motion, percent, objectConfirmations >= 2, warmingUp = false)
    }
}
