/*
 * Carries one motion check's outcome: trigger flag, changed percent and two status flags.
 */
package com.daltatra.edge

data class LumaMotionResult(
    val triggered: Boolean,
    val changedPercent: Float,
    val objectOverride: Boolean,
    val warmingUp: Boolean
)
