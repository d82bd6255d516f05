/*
 * Optional profile fields that all default to null, so an empty instance sets none.
 */
package de.alralio.application.server.profile

data class ServerProfileOverrides(
    val name: String? = null,
    val description: String? = null,
    val iconPng: ByteArray? = null,
)
