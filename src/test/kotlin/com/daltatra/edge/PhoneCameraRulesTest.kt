/*
 * Unit-tests the phone camera rules without Android. The tests feed synthetic luma frames to
 * PhoneLumaMotion, feed timed updates to PhoneMotionGate, parse good and broken strings with
 * PhoneMotionSettings.decode, and pass battery and heat readings to PhoneCameraPolicy.
 */
package com.daltatra.edge

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PhoneCameraRulesTest {
    // 48 × 32 pixels: each of the 12 × 8 cells is 4 × 4 pixels.
    private fun frame(base: Int, block: Int = base) = ByteArray(48 * 32) { i -> (if (i % 48 < 12 && i / 48 < 8) block else base).toByte() }

    @Test fun lumaMotionNeedsTwoFramesIgnoresMaskedCellsAndBrightnessShifts() {
        val motion = PhoneLumaMotion(PhoneMotionSettings(enabled = true))
        assertTrue(motion.process(frame(100), 48, 32, 0).warmingUp)
        // The changed block is 3 × 2 cells, 6.25% of the frame.
        val first = motion.process(frame(100, 200), 48, 32, 250)
        assertFalse(first.triggered); assertEquals(6.25f, first.changedPercent, 0.01f)
        // Returning to base flips the same 6 cells again, and this second changed frame in a row
        // sets triggered.
        assertTrue(motion.process(frame(100), 48, 32, 500).triggered)
        // A gap over 1.5 s restarts the baseline.
        assertTrue(motion.process(frame(100, 200), 48, 32, 2_100).warmingUp)

        // There is one zone character per cell in row order, 12 per row; 'X' marks the 3 × 2 cells
        // of the block.
        val zones = CharArray(96) { if (it % 12 < 3 && it / 12 < 2) 'X' else 'A' }.concatToString()
        val masked = PhoneLumaMotion(PhoneMotionSettings(enabled = true, zones = zones))
        listOf(frame(100), frame(100, 200), frame(100), frame(100, 200)).forEachIndexed { i, luma ->
            val result = masked.process(luma, 48, 32, i * 250L)
            assertFalse(result.triggered); assertEquals(0f, result.changedPercent)
        }

        val light = PhoneLumaMotion(PhoneMotionSettings(enabled = true, sensitivity = 100))
        // Each whole-frame step of 40 changes every cell evenly, and even at sensitivity 100 it
        // never triggers.
        listOf(100, 140, 180, 220).forEachIndexed { i, level -> assertFalse(light.process(frame(level), 48, 32, i * 250L).triggered) }
    }

    @Test fun gateKeepsMinimumClipAndPostRollAndFallsBackWhenAnalysisIsSilent() {
        val gate = PhoneMotionGate(PhoneMotionSettings(enabled = true, postRollSeconds = 5, minimumClipSeconds = 10))
        assertFalse(gate.update(0, false))
        // Motion at 1,000 starts a clip that must last until 11,000.
        assertTrue(gate.update(1_000, true))
        // A new clip lasts the minimum 10 s although post-roll is 5 s.
        assertTrue(gate.update(10_999, false)); assertFalse(gate.update(11_000, false))
        assertTrue(gate.update(20_000, true))
        // Motion inside a clip extends it by post-roll only.
        assertTrue(gate.update(28_000, true)); assertTrue(gate.update(32_999, false)); assertFalse(gate.update(33_000, false))
        // With the clip closed, a second argument 2,000 ms behind gives no recording, and 2,001 ms
        // behind gives recording with the fallback flag.
        assertEquals(MotionGateDecision(false, false), gate.decision(40_000, 38_000))
        assertEquals(MotionGateDecision(true, true), gate.decision(40_000, 37_999))
        // Without gating everything is recorded and there is no fallback.
        assertEquals(MotionGateDecision(true, false), PhoneMotionGate(PhoneMotionSettings()).decision(40_000, 0))
    }

    @Test fun badMotionStringsDecodeToDefaults() {
        val custom = PhoneMotionSettings(true, 40, 5, 20, 8, "V" + "A".repeat(95))
        // Round-trips non-default values through encoded().
        assertEquals(custom, PhoneMotionSettings.decode(custom.encoded()))
        val zones = "A".repeat(96)
        // Apart from null and the empty string, each entry breaks one field of the valid string
        // "1|true|65|2|10|5|zones". The breaks are a leading 2, "yes" as the boolean, one field
        // too few, "x" or 0 in the third field, 21 in the fourth, zones all 'X' or all 'B', and an
        // extra eighth field.
        listOf(null, "", "2|true|65|2|10|5|$zones", "1|yes|65|2|10|5|$zones", "1|true|65|2|10|$zones", "1|true|x|2|10|5|$zones",
            "1|true|0|2|10|5|$zones", "1|true|65|21|10|5|$zones", "1|true|65|2|10|5|${"X".repeat(96)}", "1|true|65|2|10|5|${"B".repeat(96)}",
            "1|true|65|2|10|5|$zones|extra").forEach { assertEquals(it, PhoneMotionSettings(), PhoneMotionSettings.decode(it)) }
    }

    @Test fun policyChecksHeatThenTemperatureThenChargeUnplugged() {
        // Compares only the first 12 characters, enough to tell which rule gave the reason.
        fun reason(percent: Int?, plugged: Boolean, tenths: Int?, thermal: Int?) = PhoneCameraPolicy.stopReason(percent, plugged, tenths, thermal)?.take(12)
        // Thermal status 3 wins over both the 46.0° reading and the 5% charge.
        assertEquals("Android сооб", reason(5, false, 460, 3))
        assertEquals("Температура ", reason(5, false, 450, 2))
        // 15% stops only unplugged; 16%, plugged power, or no reading give no reason.
        assertEquals("Заряд аккуму", reason(15, false, 449, null))
        assertNull(reason(15, true, 449, 2))
        assertNull(reason(16, false, null, null))
        assertNull(reason(null, false, null, null))
    }
}
