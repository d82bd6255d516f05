/*
 * Answers plugin update requests. Each message is first checked for the plugin admin permission
 * and then dispatched by type to the update provider. The provider's result is copied into a
 * protocol payload and serialized to JSON inside a server envelope that echoes the request id.
 * Status, check, download and restart all reply with the same status payload, while release
 * history is returned one page at a time by cursor.
 */
package de.alralio.apptransport.protocol.updates

import de.alralio.application.security.authorization.AlraLioPermission
import de.alralio.application.updates.PluginUpdateProviderInterface
import de.alralio.application.updates.PluginUpdateStatus
import de.alralio.apptransport.protocol.ProtocolAccessGuard
import de.alralio.protocol.ClientEnvelope
import de.alralio.protocol.ErrorPayload
import de.alralio.protocol.MessageType
import de.alralio.protocol.ProtocolErrorCode
import de.alralio.protocol.ServerEnvelope
import de.alralio.protocol.updates.GetPluginReleaseHistoryPayload
import de.alralio.protocol.updates.PluginReleaseHistoryEntryPayload
import de.alralio.protocol.updates.PluginReleaseHistoryPagePayload
import de.alralio.protocol.updates.PluginUpdateStatusPayload
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Protocol handler for plugin update messages.
 */
public class PluginUpdateProtocolHandler(
    private val provider: PluginUpdateProviderInterface,
    private val access: ProtocolAccessGuard,
    private val json: Json,
) {
    public suspend fun handle(connectionId: String, message: ClientEnvelope): ServerEnvelope {
        // A null result from the guard means the permission is missing. The caller then gets an
        // ERROR envelope with code UNAUTHENTICATED and the original request id, and no provider
        // method is called.
        access.requirePermission(connectionId, message, AlraLioPermission.PLUGIN_ADMIN)
            ?: return ServerEnvelope(
                2,
                payload = json.encodeToString(
                    ErrorPayload(code = ProtocolErrorCode.UNAUTHENTICATED),
                ),
                requestId = message.requestId,
                type = MessageType.ERROR,
            )

        // The four status-style messages share the reply type PLUGIN_UPDATE_STATUS, so a client
        // sees the same shape whether it read, checked, downloaded or restarted. Any other type is
        // handed back to the guard to answer.
        return when (message.type) {
            MessageType.GET_PLUGIN_UPDATE_STATUS ->
                status(message, provider.status())
            MessageType.CHECK_PLUGIN_UPDATE ->
                status(message, provider.check())
            MessageType.DOWNLOAD_PLUGIN_UPDATE ->
                status(message, provider.download())
            MessageType.RESTART_SERVER ->
                status(message, provider.restart())
            MessageType.GET_PLUGIN_RELEASE_HISTORY ->
                history(message, provider)
            else -> access.unsupportedOrUnauthenticated(connectionId, message)
        }
    }

    private fun status(message: ClientEnvelope, status: PluginUpdateStatus): ServerEnvelope =
        response(message.requestId, MessageType.PLUGIN_UPDATE_STATUS, status.toPayload())

    private suspend fun history(message: ClientEnvelope, provider: PluginUpdateProviderInterface): ServerEnvelope {
        // The request payload carries the cursor. If the JSON is malformed, decodeFromString
        // throws, and nothing here catches it, so the exception leaves handle instead of becoming
        // an envelope.
        val payload = json.decodeFromString<GetPluginReleaseHistoryPayload>(message.payload)
        val page = provider.history(payload.cursor)
        return response(
            requestId = message.requestId,
            type = MessageType.PLUGIN_RELEASE_HISTORY_PAGE,
            payload = PluginReleaseHistoryPagePayload(
                releases = page.releases.map {
                    // Each release is copied field by field into the wire type, and nextCursor is
                    // forwarded exactly as the provider returned it.
                    PluginReleaseHistoryEntryPayload(
                        version = it.version,
                        commitHash = it.commitHash,
                        releaseNotesMarkdown = it.releaseNotesMarkdown,
                        releasedAtEpochMillis = it.releasedAtEpochMillis,
                    )
                },
                nextCursor = page.nextCursor,
            ),
        )
    }

    /**
     * Reified keeps each call site's concrete payload type, which encodeToString needs in order to
     * pick a serializer.
     */
    private inline fun <reified Payload> response(
        requestId: String,
        type: MessageType,
        payload: Payload,
    ): ServerEnvelope {
        return ServerEnvelope(
            2,
            payload = json.encodeToString(payload),
            requestId = requestId,
            type = type,
        )
    }
}

/**
 * Enum fields are sent by name, so renaming a download state or error code constant changes the
 * wire value. A null errorCode stays null, and every other field keeps its name.
 */
private fun PluginUpdateStatus.toPayload(): PluginUpdateStatusPayload {
    return PluginUpdateStatusPayload(
        installedVersion = installedVersion,
        installedCommitHash = installedCommitHash,
        availableVersion = availableVersion,
        availableCommitHash = availableCommitHash,
        availableReleasedAtEpochMillis = availableReleasedAtEpochMillis,
        releaseNotesMarkdown = releaseNotesMarkdown,
        downloadState = downloadState.name,
        downloadedBytes = downloadedBytes,
        totalBytes = totalBytes,
        restartRequired = restartRequired,
        restartAvailable = restartAvailable,
        lastCheckedAtEpochMillis = lastCheckedAtEpochMillis,
        errorCode = errorCode?.name,
    )
}
