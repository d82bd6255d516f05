/*
 * Tracks the world-map feature toggle and decides when background map rendering should yield.
 * setFeatures persists a new toggle under a mutex before publishing it, while features() reads the
 * volatile value without locking. backgroundPauseReason checks, in order, whether rendering is
 * disabled, whether viewport refreshes are pending or recent, and whether server TPS is low.
 * regionDirectory finds a world's region folder on disk.
 */
package de.alralio.platform.bukkit.adapter

import de.alralio.application.server.MapCacheStats
import de.alralio.application.server.MapFeatures
import de.alralio.application.server.PlayerLocationMapInterface
import java.lang.reflect.Method
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.bukkit.Bukkit
import org.bukkit.World

class BukkitPlayerLocationMap(
  bridge: BukkitGamePlatformBridge,
  dataDirectory: Path,
  scope: CoroutineScope,
  onlyAccessibleToFullOperators: Boolean = true,
  maxCacheBytes: Long = 268_435_456L,
  backgroundRenderAllowed: Boolean = true,
  features: MapFeatures = MapFeatures(true),
  private val persistFeatures: suspend (MapFeatures) -> Unit = {},
  beforeRender: suspend (World) -> Unit = {},
  afterRender: suspend (World) -> Unit = {},
  log: (String) -> Unit,
) : PlayerLocationMapInterface {
  @Volatile private var mapFeatures: MapFeatures = features
  private val featuresLock = Mutex()
  // Paper exposes the recent TPS values on the server; plain Bukkit does not.
  private val paperTps: Method? =
    runCatching { Bukkit.getServer().javaClass.getMethod("getTPS") }.getOrNull()
  @Volatile private var backgroundRender = false
  @Volatile private var lastViewportRefreshAt = 0L
  private val refreshQueue: MapRefreshQueue<World> =
    MapRefreshQueue(MapRefreshConfig().maxPendingWorldKeys)

  private companion object

  override fun features(): MapFeatures = mapFeatures

  override suspend fun setFeatures(worldMaps: Boolean): MapCacheStats {
    // The mutex serialises concurrent toggles, so the persisted value and the in-memory value
    // cannot interleave out of order.
    featuresLock.withLock {
      val updated = mapFeatures.copy(worldMapsEnabled = worldMaps)
      // Persisting before assignment means that if persistFeatures throws, mapFeatures keeps its
      // old value.
      persistFeatures(updated)
      mapFeatures = updated
    }
    return cacheStats()
  }

  internal fun shouldPauseBackground(): Boolean = backgroundPauseReason() != null

  private fun backgroundPauseReason(): String? {
    if (!mapFeatures.worldMapsEnabled || !backgroundRender) return "disabled"
    // The threshold is 1.5 seconds in nanoseconds since the last viewport refresh.
    if (!refreshQueue.isIdle() || System.nanoTime() - lastViewportRefreshAt < 1_500_000_000L)
      return "viewport_priority"
    // If getTPS is absent or fails, tps is null and load never pauses rendering. For example, a
    // first entry of 17.5 yields "server_load".
    val tps = runCatching { (paperTps?.invoke(Bukkit.getServer()) as? DoubleArray)?.firstOrNull() }
      .getOrNull()
    return if (tps != null && tps < 18.0) "server_load" else null
  }

  // Candidates are tried in order: the namespaced dimensions path, the plain region folder, then
  // DIM1/region for the End. The first existing directory wins, or null if none exists.
  private fun regionDirectory(world: World): Path? {
    val base = world.worldFolder.toPath()
    val key = runCatching { world.key }.getOrNull()
    return listOfNotNull(
        key?.let { base.resolve("dimensions").resolve(it.namespace).resolve(it.key).resolve("region") },
        base.resolve("region"),
        base.resolve("DIM1").resolve("region").takeIf { world.environment == World.Environment.THE_END },
      )
      .firstOrNull { Files.isDirectory(it) }
  }
}
