/*
 * Groups camera facing, video preset and motion settings; the defaults are the non-front camera
 * and the economy preset.
 */
package com.daltatra.edge

data class PhoneCameraConfig(
    val front: Boolean = false,
    val preset: PhoneVideoPreset = PhoneVideoPreset.ECONOMY,
    val motion: PhoneMotionSettings = PhoneMotionSettings(),
)
