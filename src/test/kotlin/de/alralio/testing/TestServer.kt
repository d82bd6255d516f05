/*
 * Test helper: runs the plug-in as a server runs it, through the host stand-in, with the central
 * stand-in in the same JVM. One server is shared by the test classes; tests that need their own
 * stop it first and it starts again when next asked for.
 */
package de.alralio.testing

import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import de.alralio.stubs.central.CentralStandIn
import de.alralio.stubs.host.Host
import org.bukkit.inventory.meta.MapMeta
import java.net.ServerSocket
import java.net.URLDecoder
import java.nio.file.Files
import java.nio.file.Path
import java.sql.Connection
import java.sql.DriverManager
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText

class TestServer private constructor(val dir: Path, onlineMode: Boolean, extraConfig: String, centralUrl: String? = null) {
    val port: Int = ServerSocket(0).use { it.localPort }
    val host: Host
    /** The certificate fingerprint that `/alralio status` shows and the app pins. */
    val fingerprint: String

    init {
        dir.resolve("plugins/AlraLio").createDirectories()
        // The test classes share the server and its players.
        dir.resolve("server.properties").writeText("max-players=200\n")
        dir.resolve("plugins/AlraLio/config.yml").writeText(
            """
            server:
              advertised-host: 127.0.0.1
              port: $port
              name: Test Server
            central:
              base-url: ${centralUrl ?: central.baseUrl()}
              allow-insecure-http: true
            $extraConfig
            """.trimIndent(),
        )
        host = Host(dir, Path.of(System.getProperty("basedir", "."), "target/classes"), onlineMode)
        host.start()
        fingerprint = if (onlineMode) awaitReady() else ""
    }

    /** Handles a host line (a console command, join, quit, chat, die, as, stop). */
    fun line(text: String) = check(host.handleLine(text) || text == "stop")

    /** Runs a console command and returns what the console was sent meanwhile. */
    fun console(command: String): List<String> = newMessages(host::consoleMessages) { line(command) }

    /** Runs a command as a player and returns what the player was sent meanwhile. */
    fun asPlayer(name: String, command: String): List<String> =
        newMessages({ host.messages(name) }) { line("as $name $command") }

    fun join(name: String) {
        if (host.player(name) == null) line("join $name")
    }

    /** Lets every online player whose name starts with the prefix quit (the host holds a limited number of players). */
    fun quitAll(prefix: String) = host.server().onlinePlayers.filter { it.name.startsWith(prefix) }.forEach { line("quit ${it.name}") }

    /** Opens the plug-in's SQLite database, for what a test reads or arranges there directly. */
    fun <T> database(block: (Connection) -> T): T =
        DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("plugins/AlraLio/alralio.sqlite")).use(block)

    /** Waits until a player's messages (past or future) hold one that matches. */
    fun awaitMessage(name: String, match: (String) -> Boolean): String = awaitValue {
        host.messages(name).lastOrNull(match)
    }

    /** Gives the player a pairing map (`/alralio pair <player> [role]` from the console) and scans its QR code. */
    fun qrSecret(player: String, role: String = "user"): String {
        join(player)
        console("alralio pair $player $role")
        val mapId = awaitValue {
            host.player(player)?.inventory?.contents?.firstNotNullOfOrNull { (it?.itemMeta as? MapMeta)?.mapView?.id }
        }
        val pixels = host.renderMap(mapId, player).map { if (it == -1) 0xFFFFFF else it }.toIntArray()
        val text = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(128, 128, pixels)))).text
        val secret = text.substringAfter("secret=").substringBefore('&')
        return URLDecoder.decode(secret, Charsets.UTF_8)
    }

    /** Pairs a new app device for the player with a QR secret and authenticates it. */
    fun pairedApp(player: String, role: String = "user"): PairedApp {
        val keys = DeviceKeys()
        val client = AppClient(port, fingerprint)
        client.hello()
        val complete = client.pair(qrSecret(player, role), keys)
        return PairedApp(client, keys, complete.string("deviceId"), complete.string("userId"))
    }

    /** Opens another connection for a paired device and authenticates it. */
    fun reconnect(app: PairedApp, sessionKind: String = "APP"): AppClient = AppClient(port, fingerprint).also {
        it.hello()
        it.authenticate(app.deviceId, app.keys, sessionKind).expect("AUTHENTICATED")
    }

    fun stop() {
        if (host.isRunning) line("stop")
        if (shared === this) shared = null
    }

    private fun awaitReady(): String {
        val status = awaitValue(60_000) { console("alralio status").firstOrNull { "is running at" in it } }
        // The components are published before the transport listens, so the port is waited for too.
        awaitValue(30_000) { runCatching { java.net.Socket("127.0.0.1", port).close() }.getOrNull() }
        return Regex("SHA-256 ([0-9A-F]{64})").find(status)!!.groupValues[1]
    }

    private fun newMessages(read: () -> List<String>, action: () -> Unit): List<String> {
        val before = read().size
        action()
        Thread.sleep(100)
        return read().drop(before)
    }

    data class PairedApp(val client: AppClient, val keys: DeviceKeys, val deviceId: String, val userId: String)

    companion object {
        /** The central stand-in, for the whole test run. */
        val central: CentralStandIn by lazy { CentralStandIn.start(0, 1000) }
        private var shared: TestServer? = null

        /** The server the test classes share; started on first use. */
        @Synchronized
        fun shared(): TestServer = shared ?: TestServer(sharedDir(), true, "").also { shared = it }

        private var sharedDirReady = false

        /** The working directory (Surefire's, target/test-server), emptied once per run: the plug-in reads the server's logs there. */
        private fun sharedDir(): Path = Path.of("").toAbsolutePath().also {
            if (!sharedDirReady) it.toFile().listFiles()?.forEach { file -> file.deleteRecursively() }
            sharedDirReady = true
        }

        /** A server of its own in a fresh folder (stop the shared one first: one host runs at a time). */
        fun start(name: String, onlineMode: Boolean = true, extraConfig: String = "", centralUrl: String? = null): TestServer {
            shared?.stop()
            val dir = Files.createTempDirectory("alralio-$name-")
            return TestServer(dir, onlineMode, extraConfig, centralUrl)
        }

        fun <T : Any> awaitValue(timeoutMillis: Long = 10_000, read: () -> T?): T {
            val deadline = System.currentTimeMillis() + timeoutMillis
            while (true) {
                read()?.let { return it }
                check(System.currentTimeMillis() < deadline) { "timed out" }
                Thread.sleep(50)
            }
        }
    }
}
