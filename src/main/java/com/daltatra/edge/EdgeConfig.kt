/*
 * Groups the camera list with storage quota, retention, port and LAN access settings.
 */
package com.daltatra.edge

data class EdgeConfig(
    val cameras: List<EdgeCamera> = emptyList(),
    val quotaBytes: Long = 2L * 1024L * 1024L * 1024L,
    val retentionDays: Int = 7,
    val port: Int = 8787,
    val lanEnabled: Boolean = false,
    val accessToken: String = "",
)
