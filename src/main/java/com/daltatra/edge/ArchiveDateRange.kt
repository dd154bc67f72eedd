/*
 * Turns optional yyyy-MM-dd start and through dates into an epoch-millisecond range in the given
 * zone, with a blank date leaving that bound open.
 */
package com.daltatra.edge

import java.time.LocalDate
import java.time.ZoneId

internal data class ArchiveDateRange(val fromMs: Long?, val toMs: Long?) {
    companion object {
        fun parse(from: String, through: String, zone: ZoneId): ArchiveDateRange {
            fun date(value: String) = when {
                value.isBlank() -> null
                // Text that matches the pattern can still fail LocalDate.parse, e.g. 2024-02-30.
                value.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) -> LocalDate.parse(value)
                else -> throw IllegalArgumentException("Failed requirement.")
            }
            val start = date(from)
            val last = date(through)
            return ArchiveDateRange(
                start?.atStartOfDay(zone)?.toInstant()?.toEpochMilli(),
                last?.plusDays(1)?.atStartOfDay(zone)?.toInstant()?.toEpochMilli(),
            ).also { ArchiveQuery(fromMs = it.fromMs, toMs = it.toMs) }
        }
    }
}
