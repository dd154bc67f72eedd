/*
 * Loads the current filter's page at the given cursor, paired with the archive's camera list.
 */
package com.daltatra.edge

import androidx.compose.runtime.MutableState

internal fun archiveQueryResult(
    app: EdgeApplication,
    cursor: String?,
    filter: MutableState<ArchiveQuery>,
): Pair<ArchivePage, List<Pair<String, String>>> =
    app.archive.query(filter.value.copy(cursor = cursor)) to app.archive.cameras()
