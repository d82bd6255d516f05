/*
 * Groups provider defaults, stored overrides and their merged effective profile.
 */
package de.alralio.application.server.profile

data class ServerProfileSettings(
    val defaults: ServerProfileContent,
    val overrides: ServerProfileOverrides,
    val effective: EffectiveServerProfile,
)
