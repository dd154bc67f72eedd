/*
 * One result page: its recordings and the cursor for the next request, if any.
 */
package com.daltatra.edge

data class ArchivePage(val items: List<RecordingRecord>, val nextCursor: String?)
