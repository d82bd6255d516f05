/*
 * Defines suspending calls for fetching a signed plugin release, paging through release history,
 * checking whether a version is available and downloading it. pluginRelease gives null when there
 * is no current release.
 */
package de.alralio.centralclient.releases

import de.alralio.centralapi.releases.PluginReleaseHistoryPage
import de.alralio.centralapi.releases.PluginReleaseHistoryRequest
import de.alralio.centralapi.releases.SignedPluginRelease
import java.nio.file.Path

interface CentralPluginReleaseGateway {
    suspend fun pluginRelease(): SignedPluginRelease?

    suspend fun pluginReleaseHistory(request: PluginReleaseHistoryRequest): PluginReleaseHistoryPage

    suspend fun isPluginReleaseAvailable(version: String): Boolean

    /**
     * Writes the given version to destination and reports received and total byte counts through a
     * suspending callback; the total is null when the size is not known.
     */
    suspend fun downloadPluginRelease(
        version: String,
        destination: Path,
        onProgress: suspend (receivedBytes: Long, totalBytes: Long?) -> Unit,
    )
}
