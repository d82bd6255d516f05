/*
 * Defines a serializable release record whose constructor rejects invalid metadata, so every
 * instance holds checked version and hash strings, a positive size and non-empty positive protocol
 * versions.
 */
package de.alralio.centralapi.releases

import kotlinx.serialization.Serializable

/** Metadata of a plugin release. */
@Serializable
public data class PluginRelease(
    public val version: String,
    public val commitHash: String,
    public val artifactSha256: String,
    public val artifactSizeBytes: Long,
    public val releaseNotesMarkdown: String,
    public val releasedAtEpochMillis: Long,
    public val supportedProtocolVersions: Set<Int>,
) {
    /**
     * These checks run on every construction, deserialization included, and throw
     * IllegalArgumentException at the first failing one.
     */
    init {
        require(PluginReleaseVersion.isValid(version)) {
            "version must be a semantic release version."
        }
        require(PLUGIN_RELEASE_COMMIT_HASH.matches(commitHash)) {
            "commitHash must be a full lowercase SHA-1 or SHA-256 hash."
        }
        require(PLUGIN_RELEASE_SHA_256.matches(artifactSha256)) {
            "artifactSha256 must be a lowercase SHA-256 hash."
        }
        require(artifactSizeBytes > 0) { "artifactSizeBytes must be positive." }
        // An empty set fails, as does any zero or negative entry such as setOf(3, 0).
        require(supportedProtocolVersions.isNotEmpty() && supportedProtocolVersions.all { it > 0 }) {
            "supportedProtocolVersions must contain positive versions."
        }
    }

    /**
     * This has no backing field, so it is not serialized; a version of 1.2.0 gives
     * AlraLio-1.2.0.jar.
     */
    public val artifactFileName: String
        get() = "AlraLio-$version.jar"
}

/*
 * Regex patterns for lowercase hex commit hashes of 40 or 64 characters and 64-character SHA-256
 * digests.
 */
private val PLUGIN_RELEASE_COMMIT_HASH: Regex = "[0-9a-f]{40}|[0-9a-f]{64}".toRegex()

private val PLUGIN_RELEASE_SHA_256: Regex = "[0-9a-f]{64}".toRegex()
