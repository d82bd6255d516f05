/*
 * Implements the plugin release gateway over the central HTTP transport, and scopes every request
 * to the transport's installation id. Each call builds its path first and passes that same path to
 * signedHeaders. For the history POST it also passes the exact body bytes, so the signature
 * matches what is sent. Status codes are checked before any body is read, and an unexpected status
 * becomes a CentralClientRequestException with the numeric code and a short label.
 */
package de.alralio.centralclient.releases

import de.alralio.centralapi.releases.PluginReleaseHistoryPage
import de.alralio.centralapi.releases.PluginReleaseHistoryRequest
import de.alralio.centralapi.releases.SignedPluginRelease
import de.alralio.centralclient.CentralClientRequestException
import de.alralio.centralclient.http.CentralHttpTransport
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.utils.io.readAvailable
import java.nio.file.Files
import java.nio.file.Path
import kotlin.text.Charsets

public class KtorCentralPluginReleaseGateway internal constructor(
    private val transport: CentralHttpTransport,
) : CentralPluginReleaseGateway {
    override suspend fun pluginRelease(): SignedPluginRelease? {
        val path = "/v1/installations/${transport.installationId}/plugin-releases/current"
        val response = transport.get(path) {
            with(transport) { signedHeaders(method = "GET", path = path) }
        }
        val status = response.status
        // No Content means there is no current release, so the nullable return reports null
        // instead of throwing.
        if (status == HttpStatusCode.NoContent) return null
        if (status != HttpStatusCode.OK) {
            throw CentralClientRequestException(response.status.value, "plugin release")
        }
        return transport.json.decodeFromString(SignedPluginRelease.serializer(), response.bodyAsText())
    }

    override suspend fun pluginReleaseHistory(request: PluginReleaseHistoryRequest): PluginReleaseHistoryPage {
        val path = "/v1/installations/${transport.installationId}/plugin-releases/history"
        // The body is encoded once, so the bytes given to signedHeaders are exactly the bytes set
        // as the request body.
        val body = transport.json
            .encodeToString(PluginReleaseHistoryRequest.serializer(), request)
            .toByteArray(Charsets.UTF_8)
        val response = transport.post(path) {
            with(transport) { signedHeaders("POST", path, body) }
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        if (response.status != HttpStatusCode.OK) {
            throw CentralClientRequestException(response.status.value, "plugin release history")
        }
        return transport.json.decodeFromString(PluginReleaseHistoryPage.serializer(), response.bodyAsText())
    }

    override suspend fun isPluginReleaseAvailable(version: String): Boolean {
        val path = artifactPath(version)
        val response = transport.head(path) {
            with(transport) { signedHeaders(method = "HEAD", path = path) }
        }
        // Availability is decided only by 204 (true) or 404 (false); any other status, even 200,
        // throws.
        return when (response.status) {
            HttpStatusCode.NoContent -> true
            HttpStatusCode.NotFound -> false
            else -> throw CentralClientRequestException(response.status.value, "plugin release availability")
        }
    }

    override suspend fun downloadPluginRelease(
        version: String,
        destination: Path,
        onProgress: suspend (downloadedBytes: Long, totalBytes: Long?) -> Unit,
    ) {
        val path = artifactPath(version)
        val response = transport.get(path) {
            with(transport) { signedHeaders(method = "GET", path = path) }
        }
        if (response.status != HttpStatusCode.OK) {
            throw CentralClientRequestException(response.status.value, "plugin release artifact")
        }
        // With no open options, newOutputStream creates the file or truncates an existing one, so
        // leftover bytes are overwritten.
        Files.newOutputStream(destination).use { output ->
            val channel = response.bodyAsChannel()
            val buffer = ByteArray(DOWNLOAD_BUFFER_BYTES)
            var downloadedBytes = 0L
            // Total size is only known when the server sends a parsable Content-Length.
            val totalBytes = response.headers[HttpHeaders.ContentLength]?.toLongOrNull()
            // The loop runs until the sender closes the channel; reads that return zero or a
            // negative count write nothing and report no progress.
            while (!channel.isClosedForRead) {
                val readBytes = channel.readAvailable(buffer)
                if (readBytes > 0) {
                    output.write(buffer, 0, readBytes)
                    downloadedBytes += readBytes
                    // Progress carries the running total. For example, a 70,000-byte body read in
                    // full buffers reports 32768, 65536 and then 70000.
                    onProgress(downloadedBytes, totalBytes)
                }
            }
        }
    }

    /**
     * Shared by the HEAD availability check and the download, so both address the same artifact.
     */
    private fun artifactPath(version: String): String =
        "/v1/installations/${transport.installationId}/plugin-releases/$version/artifact"

    private companion object {
        /**
         * A 32,768-byte buffer caps the size of each chunk written and each progress step.
         */
        const val DOWNLOAD_BUFFER_BYTES = 0x8000
    }
}
