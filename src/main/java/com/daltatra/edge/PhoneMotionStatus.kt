/*
 * Detector snapshot; the defaults mean no change, no recording and no preview.
 */
package com.daltatra.edge

data class PhoneMotionStatus(
    val changedPercent: Float = 0f,
    val recording: Boolean = false,
    val message: String = "Детектор ещё не запущен",
    val preview: PhoneMotionPreview? = null,
)
