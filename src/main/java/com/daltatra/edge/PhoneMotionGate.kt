/*
 * Decides whether to record: motion extends a deadline by the post-roll time, and a freshly
 * started clip lasts at least the minimum clip length. decision() also forces recording once
 * analysis is over 2000 ms old.
 */
package com.daltatra.edge

class PhoneMotionGate(private val settings: PhoneMotionSettings) {
    private var recording = false
    private var until = -1L
    fun update(nowMs: Long, motion: Boolean): Boolean {
        require(nowMs >= 0)
        if (!settings.enabled) return true
        // An expired window ends the clip, so later motion starts a new one with the minimum
        // length.
        if (nowMs >= until) recording = false
        if (motion) {
            until = maxOf(until, nowMs + settings.postRollSeconds * 1000L)
            if (!recording) until = maxOf(until, nowMs + settings.minimumClipSeconds * 1000L)
            recording = true
        }
        if (nowMs >= until) recording = false
        return recording
    }

    fun decision(nowMs: Long, lastAnalysisAtMs: Long): MotionGateDecision {
        val fallback = settings.enabled && nowMs - lastAnalysisAtMs > 2_000
        // update always runs so an expired clip window is cleared even during fallback
        val recording = update(nowMs, motion = false)
        return MotionGateDecision(fallback || recording, fallback)
    }
}
