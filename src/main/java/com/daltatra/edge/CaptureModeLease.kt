/*
 * Lets at most one capture mode, "phone" or "rtsp", hold the lease. acquire returns false while it
 * is held.
 */
package com.daltatra.edge

import java.util.concurrent.atomic.AtomicReference

internal class CaptureModeLease {
    private val owner = AtomicReference<String?>(null)

    fun acquire(mode: String): Boolean {
        require(mode == "phone" || mode == "rtsp")
        return owner.compareAndSet(null, mode)
    }

    fun release(mode: String) {
        // Only the holding mode can clear the lease; releasing another mode does nothing.
        owner.compareAndSet(mode, null)
    }
}
