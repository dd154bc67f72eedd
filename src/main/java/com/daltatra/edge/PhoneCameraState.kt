/*
 * Immutable snapshot of local camera status: running flag, message, optional error, saved segment
 * count, battery readings and motion status.
 */
package com.daltatra.edge

data class PhoneCameraState(
    val running: Boolean = false,
    val message: String = "Локальная камера готова к настройке",
    val error: String? = null,
    val savedSegments: Int = 0,
    val batteryPercent: Int? = null,
    val pluggedIn: Boolean = false,
    val batteryTemperatureTenths: Int? = null,
    val motion: PhoneMotionStatus = PhoneMotionStatus()
)
