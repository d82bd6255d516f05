/*
 * Sends HTTP requests to a central service, using an optional fallback base URL when the primary
 * fails. Every public verb goes through request, which picks the endpoint order from the shared
 * primaryFailedAt timestamp, calls send for one or two attempts and records failures through
 * recordEndpointFailure. Callers use signedHeaders inside their configure block to add signature
 * headers, and requireSuccess to turn an unexpected status into CentralClientRequestException. The
 * transport owns the client, so close shuts it down even when the client was passed in.
 */
package de.alralio.centralclient.http

import de.alralio.centralclient.CentralClientConfiguration
import de.alralio.centralclient.CentralClientRequestException
import de.alralio.centralclient.CentralRequestSigner
import de.alralio.identity.central.CentralRequestSigningIdentity
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.UnknownHostException
import java.nio.channels.UnresolvedAddressException
import java.security.SecureRandom
import java.time.Instant
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.UUID
import kotlin.jvm.Volatile
import kotlin.time.Duration.Companion.minutes
import kotlinx.serialization.json.Json

internal class CentralHttpTransport(
    val configuration: CentralClientConfiguration,
    val installationId: String,
    val pluginVersion: String,
    val platform: String,
    private val identity: CentralRequestSigningIdentity,
    private val client: HttpClient = createHttpClient(configuration),
    private val secureRandom: SecureRandom = SecureRandom()
) : AutoCloseable {
    // Time (System.nanoTime) at which the primary endpoint last failed; null while it is considered healthy.
    @Volatile
    private var primaryFailedAt: Long? = null

    val json = Json {
        encodeDefaults = true
    }

    val signingKeyId: String
        get() = identity.keyId

    val signingPublicKey: String
        get() = identity.publicKeyBase64Url

    /**
     * Parses attemptId as a UUID, so malformed input throws IllegalArgumentException and the
     * signed text always holds the canonical UUID form. The UTF-8 bytes are signed, and the
     * signature is reduced to a name-based UUID string.
     */
    fun billingAttemptBinding(attemptId: String, playerId: String): String =
        identity.sign(
            "alralio/play-billing/v1/${UUID.fromString(attemptId)}/$playerId".toByteArray(Charsets.UTF_8)
        ).let { signature -> UUID.nameUUIDFromBytes(signature).toString() }

    suspend fun get(path: String, configure: HttpRequestBuilder.() -> Unit): HttpResponse =
        request(HttpMethod.Get, path, configure)

    suspend fun head(path: String, configure: HttpRequestBuilder.() -> Unit): HttpResponse =
        request(HttpMethod.Head, path, configure)

    suspend fun post(path: String, configure: HttpRequestBuilder.() -> Unit): HttpResponse =
        request(HttpMethod.Post, path, configure)

    private suspend fun request(
        method: HttpMethod,
        path: String,
        configure: HttpRequestBuilder.() -> Unit
    ): HttpResponse {
        val primary = configuration.normalizedBaseUrl
        // With no fallback configured, a request makes exactly one attempt, and primaryFailedAt is
        // never read or written.
        val fallback = configuration.normalizedFallbackBaseUrl ?: return send(primary, method, path, configure)
        // The primary goes first if it has never failed or if at least five minutes have passed
        // since it failed. For example, a primary failure at time T sends a request at T+4min to
        // the fallback first, and one at T+5min to the primary.
        val usePrimaryFirst = primaryFailedAt
            ?.let { System.nanoTime() - it >= PRIMARY_RETRY_INTERVAL_NANOS }
            ?: true
        val first = if (usePrimaryFirst) primary else fallback
        val second = if (usePrimaryFirst) fallback else primary
        // GET and HEAD may retry after a 5xx response or any IOException. Other methods retry only
        // after the connection failures listed in isConnectionFailure.
        val mayFailOver = method == HttpMethod.Get || method == HttpMethod.Head
        val firstResponse = try {
            send(first, method, path, configure)
        } catch (failure: Exception) {
            val connectionFailure = failure.isConnectionFailure()
            // Exceptions that are neither connection failures nor IOExceptions propagate without
            // marking the endpoint as failed.
            if (!connectionFailure && failure !is IOException) throw failure
            recordEndpointFailure(first, primary)
            if (!mayFailOver && !connectionFailure) throw failure
            // The second attempt is not guarded, so its exception or 5xx response reaches the
            // caller directly.
            return send(second, method, path, configure)
        }
        // Only 5xx counts as an endpoint failure; 2xx, 3xx and 4xx responses are returned from the
        // first endpoint as they are.
        if (firstResponse.status.value !in 500..599) return firstResponse
        recordEndpointFailure(first, primary)
        if (!mayFailOver) {
            return firstResponse
        }
        // The unread body of the discarded 5xx response is cancelled before the request is resent
        // to the other endpoint.
        firstResponse.bodyAsChannel().cancel(null)
        return send(second, method, path, configure)
    }

    private fun recordEndpointFailure(endpoint: String, primary: String) {
        // A primary failure stamps the current time. A fallback failure clears the stamp, so the
        // next request tries the primary first. Successful responses never change the stamp.
        primaryFailedAt = if (endpoint == primary) System.nanoTime() else null
    }

    private fun Exception.isConnectionFailure(): Boolean =
        this is ConnectException ||
            this is UnknownHostException ||
            this is UnresolvedAddressException ||
            this is NoRouteToHostException

    private suspend fun send(
        baseUrl: String,
        method: HttpMethod,
        path: String,
        configure: HttpRequestBuilder.() -> Unit
    ): HttpResponse {
        val builder = HttpRequestBuilder()
        builder.url("$baseUrl$path")
        builder.method = method
        builder.configure()
        // Because the client sets expectSuccess to false, non-2xx responses come back here as
        // responses instead of exceptions.
        return HttpStatement(builder, client).execute()
    }

    /**
     * The method, path and body passed here must match the request actually sent, because only
     * these values are signed. Each call takes a new timestamp and a new nonce from secureRandom.
     */
    fun HttpRequestBuilder.signedHeaders(method: String, path: String, body: ByteArray = ByteArray(0)) {
        val timestampEpochMillis = CentralRequestSigner.timestampEpochMillis()
        val nonce = CentralRequestSigner.nonce(secureRandom)
        val signature = CentralRequestSigner.sign(
            identity = identity,
            method = method,
            path = path,
            timestamp = timestampEpochMillis,
            nonce = nonce,
            body = body
        )

        header("X-AlraLio-Installation-Id", installationId)
        header("X-AlraLio-Key-Id", identity.keyId)
        header("X-AlraLio-Timestamp", timestampEpochMillis)
        header("X-AlraLio-Nonce", nonce)
        header("X-AlraLio-Signature", signature)
    }

    suspend fun requireSuccess(response: HttpResponse, operation: String, expectedStatus: HttpStatusCode) {
        if (response.status != expectedStatus) {
            // The response body is read and discarded before the exception is thrown.
            response.bodyAsText()
            throw CentralClientRequestException(
                statusCode = response.status.value,
                operation = operation,
                retryAfterMillis = response.headers[HttpHeaders.RetryAfter]?.let(::retryAfterMillis)
            )
        }
    }

    override fun close() {
        client.close()
    }

    private companion object {
        val PRIMARY_RETRY_INTERVAL_NANOS: Long = 5.minutes.inWholeNanoseconds

        /**
         * Accepts either delta-seconds or an RFC 1123 date. For example, "120" gives 120000 and
         * "-5" gives null. Seconds are capped at Long.MAX_VALUE / 1000 so the multiplication
         * cannot overflow. A date in the past gives 0, and text that parses as neither form gives
         * null.
         */
        fun retryAfterMillis(value: String): Long? {
            val headerValue = value.trim()
            headerValue.toLongOrNull()?.let { seconds ->
                return if (seconds >= 0) seconds.coerceAtMost(Long.MAX_VALUE / 1000) * 1000 else null
            }
            return try {
                val retryAt = ZonedDateTime.parse(headerValue, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant()
                java.time.Duration.between(Instant.now(), retryAt).toMillis().coerceAtLeast(0)
            } catch (e: DateTimeParseException) {
                null
            }
        }

        fun createHttpClient(configuration: CentralClientConfiguration): HttpClient =
            HttpClient(CIO) {
                expectSuccess = false
                install(HttpTimeout) {
                    requestTimeoutMillis = configuration.requestTimeoutMillis
                    // When a fallback exists, the connect timeout is capped at 3000 ms so an
                    // unreachable primary fails over quickly. For example, a 10000 ms request
                    // timeout gives a 3000 ms connect timeout, while a 2000 ms request timeout
                    // stays at 2000 ms.
                    connectTimeoutMillis = if (configuration.normalizedFallbackBaseUrl == null) {
                        configuration.requestTimeoutMillis
                    } else {
                        configuration.requestTimeoutMillis.coerceAtMost(3_000L)
                    }
                    socketTimeoutMillis = configuration.requestTimeoutMillis
                }
                install(ContentNegotiation) {
                    json(
                        Json {
                            encodeDefaults = true
                        }
                    )
                }
            }
    }
}
