/*
 * Supplies the JSON text and recording files that an HTTP layer can serve.
 */
package com.daltatra.edge

import java.io.File

interface EdgeHttpDataSource {
    fun statusJson(): String
    fun camerasJson(): String
    fun recordingsJson(): String
    /**
     * Returns null unless overridden, so implementers need not support paging.
     */
    fun recordingsPageJson(query: ArchiveQuery): String? = null
    fun recordingFile(id: String): File?
}
