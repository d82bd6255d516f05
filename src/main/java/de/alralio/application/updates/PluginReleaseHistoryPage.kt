/*
 * Pairs one page of releases with an optional cursor that history() accepts to continue.
 */
package de.alralio.application.updates

data class PluginReleaseHistoryPage(
    val releases: List<PluginReleaseHistoryEntry>,
    val nextCursor: String?
)
