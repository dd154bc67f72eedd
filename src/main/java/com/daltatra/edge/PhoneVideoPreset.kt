/*
 * Two fixed capture presets, each pairing a resolution with a frame rate, a bitrate and a display
 * label.
 */
package com.daltatra.edge

enum class PhoneVideoPreset(
    val width: Int,
    val height: Int,
    val fps: Int,
    val bitrate: Int,
    val label: String,
) {
    ECONOMY(640, 480, fps = 15, bitrate = 800_000, label = "480p · 15 кадров/с"),
    BALANCED(1280, 720, fps = 15, bitrate = 1_800_000, label = "720p · 15 кадров/с"),
}
