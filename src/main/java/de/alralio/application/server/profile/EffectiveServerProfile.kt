/*
 * Pairs server profile content with a revision string.
 */
package de.alralio.application.server.profile

data class EffectiveServerProfile(
    val content: ServerProfileContent,
    val revision: String,
)
