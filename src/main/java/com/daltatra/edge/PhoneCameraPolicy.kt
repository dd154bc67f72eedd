/*
 * Decides when phone recording must stop because of heat or low battery, and resolves a preset
 * name, falling back to economy.
 */
package com.daltatra.edge

object PhoneCameraPolicy {
    /**
     * 30 seconds expressed in microseconds.
     */
    const val SEGMENT_US = 30_000_000L
    const val NO_FRAME_TIMEOUT_MS = 15_000L

    /**
     * The first match wins: thermal status 3 together with an unplugged battery at 10% returns the
     * heat message; temperature is in tenths, so 450 means 45 °C.
     */
    fun stopReason(
        batteryPercent: Int?,
        pluggedIn: Boolean,
        batteryTemperatureTenths: Int?,
        thermalStatus: Int?,
    ): String? = when {
        thermalStatus != null && thermalStatus >= 3 ->
            "Android сообщил о сильном нагреве. Запись остановлена; запуск после охлаждения — вручную."
        batteryTemperatureTenths != null && batteryTemperatureTenths >= 450 ->
            "Температура аккумулятора достигла 45 °C. Запись остановлена; проверьте охлаждение."
        batteryPercent != null && batteryPercent <= 15 && !pluggedIn ->
            "Заряд аккумулятора 15% или ниже. Подключите питание и запустите запись вручную."
        else -> null
    }

    fun validPreset(name: String?): PhoneVideoPreset =
        PhoneVideoPreset.entries.firstOrNull { it.name == name } ?: PhoneVideoPreset.ECONOMY
}
