/*
 * Sends an installation's calls to the central service through a shared CentralHttpTransport,
 * which supplies the installation id, key data, JSON settings and HTTP client. Registration posts
 * its key and version data without signed headers. Every later call encodes its body to bytes
 * once, signs the method, path and those same bytes, then posts them as JSON. Each response goes
 * through transport.requireSuccess with the status that call expects, and only the heartbeat reads
 * a body back.
 */
package de.alralio.centralclient.installations

import de.alralio.centralapi.installations.InstallationHeartbeatRequest
import de.alralio.centralapi.installations.InstallationHeartbeatResponse
import de.alralio.centralapi.installations.InstallationRegistrationRequest
import de.alralio.centralapi.installations.InstallationRuntimeRequest
import de.alralio.centralapi.installations.InstallationStorageReport
import de.alralio.centralapi.installations.OfflineAlertSnapshot
import de.alralio.centralclient.http.CentralHttpTransport
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import kotlinx.serialization.json.Json

public class KtorCentralInstallationGateway internal constructor(
  private val transport: CentralHttpTransport,
) : CentralInstallationGateway {
  override suspend fun register() {
    val response =
      transport.post("/v1/installations/register") {
        contentType(ContentType.Application.Json)
        setBody(
          transport.json.encodeToString(
            InstallationRegistrationRequest.serializer(),
            InstallationRegistrationRequest(
              transport.installationId,
              transport.signingKeyId,
              transport.signingPublicKey,
              transport.pluginVersion,
              transport.platform,
            ),
          ),
        )
      }
    // Registration alone expects 201 Created, while every other call here expects 200 OK.
    transport.requireSuccess(response, "registration", HttpStatusCode.Created)
  }

  override suspend fun reportStorage(storageSizeBytes: Long) {
    val path = "/v1/installations/${transport.installationId}/storage-report"
    // The body becomes bytes before signing, so the signature covers exactly the bytes that
    // setBody sends.
    val body =
      transport.json.encodeToString(
        InstallationStorageReport.serializer(),
        InstallationStorageReport(storageSizeBytes),
      ).toByteArray()
    val response =
      transport.post(path) {
        with(transport) { signedHeaders("POST", path, body) }
        contentType(ContentType.Application.Json)
        setBody(body)
      }
    transport.requireSuccess(response, "storage-report", HttpStatusCode.OK)
  }

  /**
   * Both heartbeat kinds share one request, and a plain heartbeat passes a null runtime id.
   */
  override suspend fun heartbeat(): InstallationHeartbeatResponse = sendHeartbeat(runtimeId = null)

  override suspend fun runtimeHeartbeat(
    runtimeId: String,
  ): InstallationHeartbeatResponse = sendHeartbeat(runtimeId)

  private suspend fun sendHeartbeat(
    runtimeId: String?,
  ): InstallationHeartbeatResponse {
    val path = "/v1/installations/${transport.installationId}/heartbeat"
    // Json(transport.json) starts from the transport's JSON settings and changes only how nulls
    // are written.
    val body =
      // Leave null fields, such as a missing runtime id, out of the heartbeat body.
      Json(transport.json) {
        explicitNulls = false
      }.encodeToString(
        InstallationHeartbeatRequest.serializer(),
        InstallationHeartbeatRequest(
          transport.pluginVersion,
          runtimeId,
        ),
      ).toByteArray()
    val response =
      transport.post(path) {
        with(transport) { signedHeaders("POST", path, body) }
        contentType(ContentType.Application.Json)
        setBody(body)
      }
    transport.requireSuccess(response, "heartbeat", HttpStatusCode.OK)
    // The reply is decoded only after the status check, using the transport's own JSON settings
    // rather than the null-dropping copy.
    return transport.json.decodeFromString(
      InstallationHeartbeatResponse.serializer(),
      response.bodyAsText(),
    )
  }

  /**
   * This call, recipient sync and stop all go through offlineRequest, so they share its signing
   * and its 200 OK check.
   */
  override suspend fun startOfflineAlerts(
    request: InstallationRuntimeRequest,
  ) {
    offlineRequest("start", transport.json.encodeToString(InstallationRuntimeRequest.serializer(), request))
  }

  override suspend fun syncOfflineAlerts(snapshot: OfflineAlertSnapshot) {
    offlineRequest("recipients", transport.json.encodeToString(OfflineAlertSnapshot.serializer(), snapshot))
  }

  override suspend fun stopOfflineAlerts(runtimeId: String) {
    offlineRequest(
      "stop",
      transport.json.encodeToString(
        InstallationRuntimeRequest.serializer(),
        InstallationRuntimeRequest(runtimeId),
      ),
    )
  }

  private suspend fun offlineRequest(
    operation: String,
    value: String,
  ) {
    // The operation names both the path and the label. For example, "stop" posts to
    // .../offline-alerts/stop and is checked as "offline-alerts-stop".
    val path = "/v1/installations/${transport.installationId}/offline-alerts/$operation"
    val body = value.toByteArray()
    val response =
      transport.post(path) {
        with(transport) { signedHeaders("POST", path, body) }
        contentType(ContentType.Application.Json)
        setBody(body)
      }
    transport.requireSuccess(response, "offline-alerts-$operation", HttpStatusCode.OK)
  }

  /**
   * Closing the gateway closes the shared transport, so later calls on this gateway would use a
   * closed transport.
   */
  override fun close() {
    transport.close()
  }
}
