/*
 * Filter and paging settings for archive lookups. Every rule is checked in init, so any instance,
 * including one made by copy, already meets them.
 */
package com.daltatra.edge

data class ArchiveQuery(
    val cameraId: String? = null,
    val fromMs: Long? = null,
    val toMs: Long? = null,
    val limit: Int = 100,
    val cursor: String? = null,
) {
    init {
        require(
            cameraId == null || (
                cameraId.length in 1..128 &&
                    cameraId.none(Char::isISOControl)
                ),
        ) { "Invalid camera filter" }
        // Times must be positive: 0 is rejected, as is anything above MAX_TIME.
        require(
            fromMs == null ||
                fromMs in 1..MAX_TIME,
        ) {
            "Invalid start time"
        }
        require(
            toMs == null ||
                toMs in 1..MAX_TIME,
        ) {
            "Invalid end time"
        }
        // Strict: equal start and end count as an empty interval.
        require(fromMs == null || toMs == null || fromMs < toMs) {
            "Empty time interval"
        }
        require(limit in 1..200) { "Page size must be 1–200" }
        // The code < 128 test is needed because isLetterOrDigit also accepts non-ASCII letters and
        // digits.
        require(
            cursor == null || (
                cursor.length in 1..256 &&
                    cursor.all {
                        (it.isLetterOrDigit() && it.code < 128) ||
                            it == '-' ||
                            it == '_'
                    }
                ),
        ) { "Invalid cursor" }
    }

    companion object {
        private const val MAX_TIME = 253402300799999L
    }
}
