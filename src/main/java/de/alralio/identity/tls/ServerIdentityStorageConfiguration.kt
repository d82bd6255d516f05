package de.alralio.identity.tls

import java.nio.file.Path

/**
 * Where the server identity is persisted.
 */
data class ServerIdentityStorageConfiguration(
    val storageDirectory: Path,
    val keyAlias: String = "alralio",
    val certificateCommonName: String = "AlraLio",
)
