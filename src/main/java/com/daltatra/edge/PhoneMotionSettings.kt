/*
 * Holds validated motion-detection settings and round-trips them through a pipe-separated string
 * that starts with the version tag "1". The init block rejects out-of-range values, so every
 * instance that exists, decoded ones included, is valid.
 */
package com.daltatra.edge

data class PhoneMotionSettings(
    val enabled: Boolean = false,
    val sensitivity: Int = 65,
    val minimumChangedPercent: Int = 2,
    val postRollSeconds: Int = 10,
    val minimumClipSeconds: Int = 5,
    val zones: String = "A".repeat(COLUMNS * ROWS),
) {
    init {
        require(sensitivity in 1..100 &&
            minimumChangedPercent in 1..20 &&
            postRollSeconds in 3..120 &&
            minimumClipSeconds in 3..60
        )
        // The zone grid is 12 columns by 8 rows, so it has exactly 96 cells, each of which is 'A',
        // 'X' or 'V'.
        require(zones.length == COLUMNS * ROWS && zones.all { it in "AXV" })
        require(zones.any { it != 'X' }) { "At least one observation cell is required" }
    }

    fun encoded(): String =
        listOf("1", enabled, sensitivity, minimumChangedPercent, postRollSeconds, minimumClipSeconds, zones).joinToString("|")

    companion object {
        const val COLUMNS = 12
        const val ROWS = 8

        // A null input, a wrong field count or version, a non-strict boolean, a bad number or a
        // rejected range all yield the default settings instead of throwing.
        fun decode(value: String?): PhoneMotionSettings = runCatching {
            val parts = requireNotNull(value).split('|')
            require(parts.size == 7 && parts[0] == "1" && parts[1] in setOf("true", "false"))
            PhoneMotionSettings(
                enabled = parts[1].toBooleanStrict(),
                sensitivity = parts[2].toInt(),
                minimumChangedPercent = parts[3].toInt(),
                postRollSeconds = parts[4].toInt(),
                minimumClipSeconds = parts[5].toInt(),
                zones = parts[6],
            )
        }.getOrDefault(PhoneMotionSettings())
    }
}
