/*
 * Holds a server profile's name, optional description and optional PNG icon bytes.
 */
package de.alralio.application.server.profile

data class ServerProfileContent(
    val name: String,
    val description: String?,
    val iconPng: ByteArray?,
)
