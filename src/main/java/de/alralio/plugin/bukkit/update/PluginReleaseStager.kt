/*
 * Downloads a signed release into a temporary file in the update directory and checks its size and
 * SHA-256 against the manifest before moving it under its artifact file name. For beta versions, a
 * 404 during download or a failed availability check after download becomes
 * BetaReleaseUnavailableException. The temporary file is deleted whether staging succeeds or
 * fails.
 */
package de.alralio.plugin.bukkit.update

import de.alralio.centralapi.releases.PluginReleaseVersion
import de.alralio.centralapi.releases.SignedPluginRelease
import de.alralio.centralclient.CentralClientRequestException
import de.alralio.centralclient.releases.CentralPluginReleaseGateway
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest

internal class PluginReleaseStager(
    private val updateDirectory: Path,
) {
    suspend fun stage(
        candidate: SignedPluginRelease,
        client: CentralPluginReleaseGateway,
        onProgress: suspend (bytesRead: Long, totalBytes: Long?) -> Unit,
    ): Path {
        Files.createDirectories(updateDirectory)
        // The leading dot and the .part suffix keep an unfinished download from taking the final
        // artifact name.
        val temporary = Files.createTempFile(updateDirectory, ".${candidate.release.artifactFileName}-", ".part")
        try {
            val version = candidate.release.version
            val isBeta = PluginReleaseVersion.isBeta(version)
            try {
                client.downloadPluginRelease(version, temporary, onProgress)
            } catch (exception: CentralClientRequestException) {
                // Only a 404 for a beta counts as a withdrawal; a 404 for a stable release and
                // every other status are rethrown unchanged.
                throw if (isBeta && exception.statusCode == 404) {
                    BetaReleaseUnavailableException()
                } else {
                    exception
                }
            }
            require(Files.size(temporary) == candidate.release.artifactSizeBytes) {
                "Downloaded artifact size differs from manifest."
            }
            require(temporary.sha256() == candidate.release.artifactSha256) {
                "Downloaded artifact checksum differs from manifest."
            }
            // If the beta was withdrawn while downloading, do not install it.
            if (isBeta && !client.isPluginReleaseAvailable(version)) {
                throw BetaReleaseUnavailableException()
            }

            val destination = updateDirectory.resolve(candidate.release.artifactFileName)
            // Staying in the same directory keeps the atomic move possible, and an existing file
            // with that name is overwritten.
            Files.move(
                temporary,
                destination,
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
            return destination
        } finally {
            // After a successful move the temporary path no longer exists, so this only deletes
            // something when staging failed.
            Files.deleteIfExists(temporary)
        }
    }

    /**
     * Reads the whole file into memory and renders it as lowercase hex, so byte 0x0a becomes "0a"
     * and manifest digests must be lowercase to match.
     */
    private fun Path.sha256(): String = MessageDigest.getInstance("SHA-256")
        .digest(Files.readAllBytes(this))
        .joinToString("") { byte -> "%02x".format(byte) }
}
