/*
 * Builds a release's signing bytes by joining its fields with newlines, with protocol versions
 * sorted first so their order never changes the bytes.
 */
package de.alralio.centralapi.releases

public fun PluginRelease.signingPayload(): ByteArray =
    listOf(
        version,
        commitHash,
        artifactSha256,
        artifactSizeBytes.toString(),
        releasedAtEpochMillis.toString(),
        supportedProtocolVersions.sorted().joinToString(","),
        releaseNotesMarkdown,
    ).joinToString("\n").toByteArray()
