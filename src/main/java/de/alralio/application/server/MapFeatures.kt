package de.alralio.application.server

/** Map features enabled on the server. */
data class MapFeatures(
    val worldMapsEnabled: Boolean = false,
)
