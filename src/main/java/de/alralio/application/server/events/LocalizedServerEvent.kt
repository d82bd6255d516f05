/*
 * Server event text: required title, optional detail and optional summary.
 */
package de.alralio.application.server.events

data class LocalizedServerEvent(
    val title: String,
    val detail: String?,
    val summary: String?,
)
