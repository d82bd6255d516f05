/*
 * Submits push notification batches and reads the push quota for this installation through the
 * central HTTP transport. Each call builds a path scoped to the installation and signs the method
 * and path, plus the exact body bytes for POST, through the transport. It then branches on the
 * HTTP status. Both calls decode replies with the transport's shared JSON instance, and unexpected
 * statuses become a CentralClientRequestException carrying the status code.
 */
package de.alralio.centralclient.push

import de.alralio.centralapi.push.PushNotificationAdmissionResponse
import de.alralio.centralapi.push.PushNotificationBatchRequest
import de.alralio.centralapi.push.PushQuotaStatus
import de.alralio.centralclient.CentralClientRequestException
import de.alralio.centralclient.http.CentralHttpTransport
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType

class KtorCentralPushGateway internal constructor(
    private val transport: CentralHttpTransport,
) : CentralPushGateway {

    override suspend fun submitNotifications(
        request: PushNotificationBatchRequest,
    ): PushNotificationSubmissionResult {
        val path = "/v1/installations/${transport.installationId}/notifications"
        // The request is encoded to UTF-8 bytes once, so signedHeaders and setBody receive the
        // identical byte array.
        val body = transport.json.encodeToString(PushNotificationBatchRequest.serializer(), request).toByteArray(Charsets.UTF_8)
        val response = transport.post(path) {
            // with(transport) brings the transport's members into scope so signedHeaders can be
            // called inside the request builder.
            with(transport) {
                signedHeaders("POST", path, body)
            }
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        val responseBody = response.bodyAsText()
        return when (response.status) {
            // Only 202 counts as accepted; any status other than 202 or 429, even 200, throws.
            HttpStatusCode.Accepted -> PushNotificationSubmissionResult(
                accepted = true,
                quota = transport.json.decodeFromString(PushNotificationAdmissionResponse.serializer(), responseBody).quota,
            )
            // A rejected batch still reports the current quota in its body.
            HttpStatusCode.TooManyRequests -> PushNotificationSubmissionResult(
                accepted = false,
                quota = transport.json.decodeFromString(PushNotificationAdmissionResponse.serializer(), responseBody).quota,
            )
            else -> throw CentralClientRequestException(response.status.value, "notification batch")
        }
    }

    override suspend fun pushQuotaStatus(): PushQuotaStatus {
        val path = "/v1/installations/${transport.installationId}/push-quota"
        val response = transport.get(path) {
            with(transport) {
                signedHeaders("GET", path)
            }
        }
        val responseBody = response.bodyAsText()
        // Only 200 is decoded; a 404, for example, throws with value 404 and the body read above
        // goes unused.
        if (response.status != HttpStatusCode.OK) {
            throw CentralClientRequestException(response.status.value, "push quota")
        }
        return transport.json.decodeFromString(PushQuotaStatus.serializer(), responseBody)
    }
}
