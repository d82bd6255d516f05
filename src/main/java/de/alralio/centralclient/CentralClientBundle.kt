/*
 * Builds one HTTP transport from the configuration, installation details and signing identity,
 * then hands that same transport to the installation, push, subscription and release gateways. The
 * bundle exposes the four gateways but keeps the transport private, so all outbound calls share
 * one underlying client. Closing the bundle closes that single transport for every gateway at
 * once.
 */
package de.alralio.centralclient

import de.alralio.centralclient.http.CentralHttpTransport
import de.alralio.centralclient.installations.CentralInstallationGateway
import de.alralio.centralclient.installations.KtorCentralInstallationGateway
import de.alralio.centralclient.push.CentralPushGateway
import de.alralio.centralclient.push.KtorCentralPushGateway
import de.alralio.centralclient.releases.CentralPluginReleaseGateway
import de.alralio.centralclient.releases.KtorCentralPluginReleaseGateway
import de.alralio.centralclient.subscriptions.CentralSubscriptionGateway
import de.alralio.centralclient.subscriptions.KtorCentralSubscriptionGateway
import de.alralio.identity.central.CentralRequestSigningIdentity
import io.ktor.client.HttpClient
import java.security.SecureRandom

class CentralClientBundle private constructor(
    val installations: CentralInstallationGateway,
    val push: CentralPushGateway,
    val subscriptions: CentralSubscriptionGateway,
    val releases: CentralPluginReleaseGateway,
    private val transport: AutoCloseable,
) : AutoCloseable {
    /**
     * Closing only delegates to the shared transport, the one resource the bundle owns.
     */
    override fun close() {
        transport.close()
    }

    companion object {
        /**
         * The constructor is private, so this is the only way to build a bundle.
         */
        fun create(
            configuration: CentralClientConfiguration,
            installationId: String,
            pluginVersion: String,
            platform: String,
            identity: CentralRequestSigningIdentity,
            httpClient: HttpClient? = null,
            secureRandom: SecureRandom = SecureRandom(),
        ): CentralClientBundle {
            // When no client is supplied, the transport's default client parameter is left to its
            // default, which is why secureRandom is passed by name to skip that parameter.
            val transport = if (httpClient == null) {
                CentralHttpTransport(configuration, installationId, pluginVersion, platform, identity, secureRandom = secureRandom)
            } else {
                CentralHttpTransport(configuration, installationId, pluginVersion, platform, identity, httpClient, secureRandom)
            }
            // All four gateways receive the same transport instance.
            return CentralClientBundle(
                installations = KtorCentralInstallationGateway(transport),
                push = KtorCentralPushGateway(transport),
                subscriptions = KtorCentralSubscriptionGateway(transport),
                releases = KtorCentralPluginReleaseGateway(transport),
                transport = transport,
            )
        }
    }
}
