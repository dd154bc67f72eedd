/*
 * Holds a grayscale frame with its size, front flag and preset.
 */
package com.daltatra.edge

data class PhoneMotionPreview(
    val luma: ByteArray,
    val width: Int,
    val height: Int,
    val front: Boolean,
    val preset: String
)
