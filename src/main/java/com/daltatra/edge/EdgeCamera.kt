/*
 * Describes one camera by id, name, URL and optional login, enabled by default.
 */
package com.daltatra.edge

data class EdgeCamera(
    val id: String,
    val name: String,
    val url: String,
    val username: String = "",
    val password: String = "",
    val enabled: Boolean = true,
)
