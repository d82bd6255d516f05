package de.alralio.centralclient

import de.alralio.testing.TestServer
import de.alralio.testing.TestServer.Companion.awaitValue
import de.alralio.testing.expect
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlin.io.path.readText
import kotlin.test.Test
import kotlin.test.assertTrue

/** The first periodic health sample and storage scan come a minute after start: these tests wait for them once. */
class BackgroundJobsTest {
    private val central = TestServer.central

    @Test
    fun `the data size is measured and reported to central`() {
        val server = TestServer.shared()
        val id = server.installationId()
        val report = central.await(90) { it.startsWith("storage-report $id bytes=") }
        assertTrue(report.substringAfter("bytes=").toLong() > 0, report)
        val admin = server.pairedApp("CeStorage", "admin").client
        val health = admin.poll("GET_SERVER_HEALTH", "SERVER_HEALTH") { "alraLioStorageBytes" in it }
        assertTrue(health.getValue("alraLioStorageBytes").jsonPrimitive.long > 0, health.toString())
        admin.close()
    }

    @Test
    fun `health is sampled every minute and the diagnostics are written under logs`() {
        val server = TestServer.shared()
        val admin = server.pairedApp("CeHealth", "admin").client
        // The first sample is taken at start, the next a minute later.
        admin.poll("GET_SERVER_HEALTH_HISTORY", "SERVER_HEALTH_HISTORY") { it.getValue("samples").jsonArray.size >= 2 }
        admin.close()
        val log = server.dir.resolve("plugins/AlraLio/logs/alralio.log").readText()
        assertTrue("cloud_installation_registered" in log && "pairing_completed" in log, log.takeLast(2000))
    }
}

/** Asks again every second (for up to 90 s) until the reply matches. */
private fun de.alralio.testing.AppClient.poll(type: String, reply: String, match: (JsonObject) -> Boolean): JsonObject =
    awaitValue(90_000) { request(type).expect(reply).takeIf(match) ?: null.also { Thread.sleep(1000) } }
