/*
 * One process-wide CaptureModeLease that every caller shares.
 */
package com.daltatra.edge

internal object CaptureLease {
    private val lease = CaptureModeLease()
    fun acquire(owner: String) = lease.acquire(owner)
    fun release(owner: String) = lease.release(owner)
}
