/*
 * Application-wide holder: settings, archive and recorder are built on first use, and the recorder
 * gets this same archive. Background tasks queue on one daemon thread.
 */
package com.daltatra.edge

import android.app.Application
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class EdgeApplication : Application() {
    val settings by lazy { EdgeSettings(this) }
    val archive by lazy { RecordingArchive(this) }
    val recorder by lazy { RecorderEngine(this, archive) }
    val serviceWorker: ExecutorService = Executors.newSingleThreadExecutor {
        Thread(it, "edge-service").apply { isDaemon = true }
    }
}
