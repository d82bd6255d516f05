/*
 * Reads the plugin's settings from a Bukkit FileConfiguration into one immutable value, checks
 * them when it is built, and works out the addresses shown to players. The companion `from` maps
 * each config key to a field and falls back to a default for each one. The central base URL and
 * its insecure-HTTP switch are read from the file; the other central-client and update settings
 * are built from fixed constants. The init block runs on every construction, including the
 * `copy` in withAdvertisedHost, so a bad value throws IllegalArgumentException wherever the object
 * is made.
 */
package de.alralio.plugin.bukkit.runtime

import de.alralio.apptransport.TransportConfiguration
import de.alralio.centralclient.CentralClientConfiguration
import de.alralio.observability.DiagnosticsConfiguration
import de.alralio.observability.DiagnosticsLevel
import de.alralio.plugin.bukkit.update.PluginUpdateConfiguration
import org.bukkit.configuration.file.FileConfiguration

data class AlraLioBukkitConfiguration(
    val bindHost: String,
    val advertisedHost: String?,
    val port: Int,
    val externalPort: Int?,
    val serverName: String,
    val diagnostics: DiagnosticsConfiguration,
    val centralClient: CentralClientConfiguration,
    val pluginUpdates: PluginUpdateConfiguration,
    val worldMapShowPlayers: Boolean = true,
    /** Render cache cap in MiB: 256, 500, 1024, or 0 (unlimited). */
    val worldMapCacheMaxMib: Int = 256,
    val worldMapBackgroundRender: Boolean = true,
    /** Master switch for the world-map feature. */
    val worldMapsEnabled: Boolean = true,
) {
    init {
        // Any other size, such as 300, is rejected here rather than clamped to the nearest allowed
        // value.
        require(worldMapCacheMaxMib in setOf(256, 500, 1024, 0)) {
            "world-map.cache-max-mib must be 256, 500, 1024 or 0 (unlimited)."
        }
        require(bindHost.isNotBlank()) {
            "server.bind-host must not be blank."
        }
        require(serverName.isNotBlank()) {
            "server.name must not be blank."
        }
        // Only the optional external port is range-checked; the listening port is passed on as
        // read.
        require(externalPort == null || externalPort in 1..65535) {
            "server.external-port must be between 1 and 65535."
        }
    }

    /**
     * True only when `from` found a non-blank advertised host or withAdvertisedHost supplied one.
     */
    val isHostConfigured: Boolean
        get() = advertisedHost != null

    /** The port shown to players: the external port when set, otherwise the listening port. */
    val advertisedPort: Int
        get() = externalPort ?: port

    val endpoint: String? =
        advertisedHost?.let { host -> "wss://$host:$advertisedPort/alralio" }

    /**
     * Uses the same host and port as endpoint but has no scheme or path, so it can be typed in by
     * hand.
     */
    val manualAddress: String? =
        advertisedHost?.let { host -> "$host:$advertisedPort" }

    /**
     * The transport gets only the bind host and the listening port; advertisedHost and
     * externalPort change only the addresses shown to players.
     */
    fun transport(): TransportConfiguration = TransportConfiguration(bindHost, port)

    /**
     * copy re-runs the init checks and recomputes endpoint and manualAddress for the new host.
     */
    fun withAdvertisedHost(host: String): AlraLioBukkitConfiguration = copy(advertisedHost = host)

    companion object {
        const val ADVERTISED_HOST_KEY = "server.advertised-host"
        const val WORLD_MAP_ENABLED_KEY = "world-map.enabled"
        const val WORLD_MAP_CACHE_MAX_MIB_KEY = "world-map.cache-max-mib"
        const val WORLD_MAP_BACKGROUND_RENDER_KEY = "world-map.background-render"
        const val CENTRAL_BASE_URL_KEY = "central.base-url"
        const val CENTRAL_ALLOW_INSECURE_HTTP_KEY = "central.allow-insecure-http"

        // A blank advertised host becomes null. A non-numeric external port makes toInt throw
        // NumberFormatException before init runs. A blank bind host or name is kept as read and
        // then fails the init checks.
        fun from(configuration: FileConfiguration): AlraLioBukkitConfiguration =
            AlraLioBukkitConfiguration(
                bindHost = configuration.getString("server.bind-host") ?: "0.0.0.0",
                advertisedHost = configuration.getString(ADVERTISED_HOST_KEY)?.trim()?.takeIf { it.isNotBlank() },
                port = configuration.getInt("server.port", 8443),
                externalPort = configuration.getString("server.external-port")?.trim()?.takeIf { it.isNotEmpty() }?.toInt(),
                serverName = configuration.getString("server.name") ?: "Minecraft Server",
                diagnostics = DiagnosticsConfiguration(
                    fileMinimumLevel = diagnosticsLevel(configuration, "diagnostics.file-minimum-level", DiagnosticsLevel.INFO),
                    consoleMinimumLevel = diagnosticsLevel(configuration, "diagnostics.console-minimum-level", DiagnosticsLevel.WARN),
                ),
                // A configured base URL replaces the built-in one and its fallback, so a run can point
                // the client at a stand-in.
                centralClient = configuration.getString(CENTRAL_BASE_URL_KEY)?.trim()?.takeIf { it.isNotBlank() }.let { baseUrl ->
                    CentralClientConfiguration(
                        true,
                        baseUrl ?: IBBDEV_CENTRAL_SERVER_URL,
                        configuration.getBoolean(CENTRAL_ALLOW_INSECURE_HTTP_KEY, false),
                        DEFAULT_CENTRAL_HEARTBEAT_INTERVAL_MILLIS,
                        DEFAULT_CENTRAL_REQUEST_TIMEOUT_MILLIS,
                        if (baseUrl == null) CENTRAL_FALLBACK_SERVER_URL else null,
                    )
                },
                // World maps are enabled by default.
                worldMapsEnabled = configuration.getBoolean(WORLD_MAP_ENABLED_KEY, true),
                // Show other players in the maps by default.
                worldMapShowPlayers = configuration.getBoolean("world-map.show-players", true),
                // Render cache cap: 256/500/1024 MiB or 0 for unlimited (default 256).
                worldMapCacheMaxMib = configuration.getInt(WORLD_MAP_CACHE_MAX_MIB_KEY, 256),
                // Background rendering (default on).
                worldMapBackgroundRender = configuration.getBoolean(WORLD_MAP_BACKGROUND_RENDER_KEY, true),
                pluginUpdates = PluginUpdateConfiguration(
                    DEFAULT_PLUGIN_UPDATE_CHECK_INTERVAL_MILLIS,
                    "MCowBQYDK2VwAyEAxK2H1l9VcrMPNKx9D3EDqXlsTen2uhJcLfyXJ87Bsqo",
                ),
            )

        // Upper-casing lets "warn" match WARN, and a missing key gives the default. A name that is
        // not a DiagnosticsLevel makes valueOf throw IllegalArgumentException.
        private fun diagnosticsLevel(
            configuration: FileConfiguration,
            path: String,
            defaultLevel: DiagnosticsLevel,
        ): DiagnosticsLevel = configuration.getString(path)
            ?.uppercase()
            ?.let(DiagnosticsLevel::valueOf)
            ?: defaultLevel
    }
}

private const val IBBDEV_CENTRAL_SERVER_URL = "https://central.example"
private const val CENTRAL_FALLBACK_SERVER_URL = "https://central-fallback.example"
/**
 * 120_000 ms is two minutes between heartbeats.
 */
private const val DEFAULT_CENTRAL_HEARTBEAT_INTERVAL_MILLIS = 120_000L
private const val DEFAULT_CENTRAL_REQUEST_TIMEOUT_MILLIS = 10_000L
/**
 * 6 × 60 × 60 × 1000 = 21,600,000 ms, which is six hours.
 */
private const val DEFAULT_PLUGIN_UPDATE_CHECK_INTERVAL_MILLIS = 6L * 60L * 60L * 1000L
