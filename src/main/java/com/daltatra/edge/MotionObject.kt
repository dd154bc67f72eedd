/*
 * Holds one detection's kind, confidence and box edges; valid() accepts only person or vehicle at
 * confidence 0.65 to 1, with finite edges in 0..1 that enclose a positive area.
 */
package com.daltatra.edge

data class MotionObject(
    val kind: String,
    val confidence: Float,
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
) {
    fun valid(): Boolean {
        val coordinates = listOf(left, top, right, bottom)
        return kind in setOf("person", "vehicle") && confidence.isFinite() && confidence in 0.65f..1.0f &&
            coordinates.all { it.isFinite() && it in 0.0f..1.0f } && left < right && top < bottom
    }
}
