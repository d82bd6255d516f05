/*
 * Turns Bukkit server, world, player, combat, chat and weather events into calls on three
 * collaborators: an event capture that records events and counters, a live player state
 * broadcaster, and a player session task helper. Most handlers run at MONITOR, so they see each
 * event's final outcome after other plugins have acted, and many skip events that were already
 * cancelled. Server-wide records are built by createEventRecord, while player-scoped records go
 * through recordPlayerEvent on the capture. Where a handler makes several calls, it records the
 * event first and then does the follow-up work, such as refreshing live state or clearing
 * permissions.
 */
package de.alralio.plugin.bukkit.event

import de.alralio.domain.events.BossType
import de.alralio.domain.events.PresenceEventDetails
import de.alralio.domain.events.PvpDeathDetails
import de.alralio.domain.events.ServerEventRecord
import de.alralio.domain.events.ServerEventType
import de.alralio.domain.metrics.MobKillTarget
import de.alralio.domain.player.UserId
import de.alralio.platform.bukkit.event.DeathTranslationExtractor
import org.bukkit.entity.ArmorStand
import org.bukkit.entity.Enemy
import org.bukkit.entity.EntityType
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.block.BlockBreakEvent
import org.bukkit.event.block.BlockPlaceEvent
import org.bukkit.event.entity.EntityDamageEvent
import org.bukkit.event.entity.EntityDeathEvent
import org.bukkit.event.entity.EntityPotionEffectEvent
import org.bukkit.event.entity.PlayerDeathEvent
import org.bukkit.event.player.AsyncPlayerChatEvent
import org.bukkit.event.player.AsyncPlayerPreLoginEvent
import org.bukkit.event.player.PlayerAdvancementDoneEvent
import org.bukkit.event.player.PlayerBedEnterEvent
import org.bukkit.event.player.PlayerBedLeaveEvent
import org.bukkit.event.player.PlayerChangedWorldEvent
import org.bukkit.event.player.PlayerGameModeChangeEvent
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.event.player.PlayerKickEvent
import org.bukkit.event.player.PlayerLevelChangeEvent
import org.bukkit.event.player.PlayerLocaleChangeEvent
import org.bukkit.event.player.PlayerQuitEvent
import org.bukkit.event.player.PlayerRespawnEvent
import org.bukkit.event.server.ServerLoadEvent
import org.bukkit.event.weather.ThunderChangeEvent
import org.bukkit.event.weather.WeatherChangeEvent
import org.bukkit.event.world.WorldLoadEvent
import org.bukkit.event.world.WorldSaveEvent
import org.bukkit.event.world.WorldUnloadEvent
import org.bukkit.potion.PotionEffectType

/**
 * Collects raw Bukkit lifecycle, movement, world, chat, and combat events and hands them to
 * [AlraLioEventCapture], [LivePlayerStateBroadcaster], and [PlayerSessionTasks].
 */
internal class AlraLioServerEventListener(
  private val events: AlraLioEventCapture,
  private val livePlayerState: LivePlayerStateBroadcaster,
  private val playerSessions: PlayerSessionTasks
) : Listener {

  // --- Server & world lifecycle ---

  @EventHandler(priority = EventPriority.MONITOR)
  fun onServerLoad(event: ServerLoadEvent) {
    // ServerLoadEvent's load type is matched by its enum name: STARTUP becomes SERVER_STARTED, and
    // any other name, such as RELOAD, becomes SERVER_RELOADED.
    events.recordServerEvent(
      createEventRecord(
        if (event.type.name == "STARTUP") {
          ServerEventType.SERVER_STARTED
        } else {
          ServerEventType.SERVER_RELOADED
        }
      )
    )
  }

  @EventHandler(priority = EventPriority.MONITOR)
  fun onWorldLoad(event: WorldLoadEvent) {
    events.recordServerEvent(
      createEventRecord(
        ServerEventType.WORLD_LOADED,
        worldName = event.world.name
      )
    )
  }

  @EventHandler(priority = EventPriority.MONITOR)
  fun onWorldUnload(event: WorldUnloadEvent) {
    // This handler does not set ignoreCancelled, so it also runs when another plugin cancels the
    // unload; the record is still WORLD_UNLOADED, with unloadCancelled set to "true" or "false".
    events.recordServerEvent(
      createEventRecord(
        ServerEventType.WORLD_UNLOADED,
        worldName = event.world.name,
        details = mapOf("unloadCancelled" to event.isCancelled.toString())
      )
    )
  }

  @EventHandler(priority = EventPriority.MONITOR)
  fun onWorldSave(event: WorldSaveEvent) {
    events.recordServerEvent(
      createEventRecord(
        ServerEventType.WORLD_SAVED,
        worldName = event.world.name
      )
    )
  }

  // --- Player login, join, and session state ---

  @EventHandler(priority = EventPriority.MONITOR)
  fun onAsyncPlayerPreLogin(event: AsyncPlayerPreLoginEvent) {
    // The pre-login event fires off the main server thread before any Player object exists, so the
    // id and name come from the event itself; at MONITOR the result is the final decision, e.g.
    // ALLOWED or KICK_BANNED.
    events.recordServerEvent(
      createEventRecord(
        ServerEventType.PLAYER_LOGIN_ATTEMPTED,
        playerId = UserId(event.uniqueId.toString()),
        playerName = event.name,
        details = mapOf("result" to event.loginResult.name)
      )
    )
  }

  @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
  fun onPlayerJoinApplyPermissions(event: PlayerJoinEvent) {
    // Runs at LOWEST so permissions are applied before later join handlers.
    playerSessions.claimFirstAdminOnJoin(event.player)
    // The admin claim on the line above runs before this call, and that order is kept within this
    // handler.
    playerSessions.applyPlayerPermissionsOnJoin(event.player)
  }

  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  fun onPlayerJoin(event: PlayerJoinEvent) {
    // The position mapping is updated on join, quit, world change, game mode change and
    // invisibility changes, which are the events that affect where or whether a player shows up.
    events.mapPositionChanged(event.player)
    // hasPlayedBefore is negated, so a player's first-ever join passes true and a returning player
    // passes false.
    events.recordPlayerEvent(
      type = PresenceEventDetails.joinType(!event.player.hasPlayedBefore()),
      player = event.player
    )
    // The refresh takes a collection; it gets a single-element list here, while the weather
    // handlers pass every player in a world.
    livePlayerState.refreshPlayerEnvironmentAfterTick(listOf(event.player))
    // Runs on every join, so purchases made while the player was offline are handed over the next
    // time they connect.
    playerSessions.deliverMissedProPurchases(event.player)
    playerSessions.remindAdminOfMissingHost(event.player)
  }

  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  fun onPlayerBedEnter(event: PlayerBedEnterEvent) {
    if (!event.isCancelled) {
      livePlayerState.publishPlayerSleepStateAfterTick(event.player)
    }
  }

  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  fun onPlayerBedLeave(event: PlayerBedLeaveEvent) {
    if (!event.isCancelled) {
      livePlayerState.publishPlayerSleepStateAfterTick(event.player)
    }
  }

  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  fun onPlayerDamage(event: EntityDamageEvent) {
    // Every damage event is passed through unfiltered, including damage to non-player entities;
    // the broadcaster receives the whole event.
    livePlayerState.publishPlayerDamage(event)
  }

  @EventHandler(priority = EventPriority.MONITOR)
  fun onPlayerLocaleChange(event: PlayerLocaleChangeEvent) {
    events.recordPlayerLocale(event.player)
  }

  @EventHandler(priority = EventPriority.MONITOR)
  fun onPlayerQuit(event: PlayerQuitEvent) {
    events.mapPositionChanged(event.player)
    // The quit is recorded first, and only then are permissions cleared and the cached environment
    // dropped.
    events.recordPlayerEvent(
      type = ServerEventType.PLAYER_LEFT,
      player = event.player
    )
    playerSessions.clearPlayerPermissionsOnQuit(event.player)
    livePlayerState.forgetPlayerEnvironment(event.player)
  }

  @EventHandler(priority = EventPriority.MONITOR)
  fun onPlayerKick(event: PlayerKickEvent) {
    // Map plus keeps the right-hand entry on a duplicate key, so a "reason" key returned by
    // kickReasonDetails replaces the raw kick reason.
    events.recordPlayerEvent(
      type = ServerEventType.PLAYER_KICKED,
      player = event.player,
      details = mapOf("reason" to event.reason) + DeathTranslationExtractor.kickReasonDetails(event)
    )
  }

  // --- Combat & blocks ---

  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  fun onPlayerDeath(event: PlayerDeathEvent) {
    // Entries are put in order, so a later put replaces an earlier one on the same key: extractor
    // keys can replace deathMessage, and killerId and damageSource are written last.
    val details = buildMap<String, String> {
      // The death message can be null, for example when another plugin clears it; in that case the
      // key is left out rather than stored empty.
      event.deathMessage?.let { put("deathMessage", it) }
      putAll(DeathTranslationExtractor.details(event))
      event.entity.killer?.uniqueId?.let { put("killerId", it.toString()) }
      put("damageSource", event.damageSource.toString())
    }
    val victim = event.entity
    val location = victim.location
    val base = createEventRecord(
      type = ServerEventType.PLAYER_DIED,
      playerId = UserId(victim.uniqueId.toString()),
      playerName = victim.name,
      worldName = victim.world.name,
      details = details
    )
    // getKiller returns only a Player, so pvpDeath is filled only when another player caused the
    // death; mob and environment deaths get null.
    val killer = victim.killer
    val withPvp = if (killer != null) {
      val x = location.x
      val y = location.y
      val z = location.z
      // The coordinates are those of the victim where they died, not of the killer; damageType is
      // the damage type's key in namespace:key form.
      base.copy(
        pvpDeath = PvpDeathDetails(
          killerId = killer.uniqueId,
          worldId = victim.world.uid,
          x = x,
          y = y,
          z = z,
          damageType = event.damageSource.damageType.key.toString()
        )
      )
    } else {
      base.copy(pvpDeath = null)
    }
    events.recordServerEvent(withPvp)
  }

  @EventHandler(priority = EventPriority.MONITOR)
  fun onMobDeath(event: EntityDeathEvent) {
    val entity = event.entity
    // Player deaths are handled by onPlayerDeath, and armor stands are skipped so they are never
    // counted as mob kills.
    if (entity is Player || entity is ArmorStand) return
    // Only kills credited to a player count; deaths from the environment or other mobs return
    // early.
    val killer = entity.killer ?: return
    // The Wither and the Ender Dragon become boss targets; any other type becomes a Mob with its
    // enum name, where hostile is true for Enemy types such as ZOMBIE and false for ones such as
    // COW.
    val target = when (entity.type) {
      EntityType.WITHER -> MobKillTarget.Boss(BossType.WITHER)
      EntityType.ENDER_DRAGON -> MobKillTarget.Boss(BossType.ENDER_DRAGON)
      else -> MobKillTarget.Mob(entityType = entity.type.name, hostile = entity is Enemy)
    }
    events.recordMobKill(UserId(killer.uniqueId.toString()), target)
  }

  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  fun onBlockBreak(event: BlockBreakEvent) {
    // Only the player id is passed, so this feeds a per-player count; the block type is not
    // recorded.
    events.recordBlockBroken(UserId(event.player.uniqueId.toString()))
  }

  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  fun onBlockPlace(event: BlockPlaceEvent) {
    events.recordBlockPlaced(UserId(event.player.uniqueId.toString()))
  }

  // --- Player movement & state ---

  @EventHandler(priority = EventPriority.MONITOR)
  fun onPlayerRespawn(event: PlayerRespawnEvent) {
    // The world name comes from the respawn location, because the event fires before the player is
    // moved there; if that location has no world, worldName is null.
    events.recordPlayerEvent(
      type = ServerEventType.PLAYER_RESPAWNED,
      player = event.player,
      worldName = event.respawnLocation.world?.name,
      details = mapOf("respawnReason" to event.respawnReason.name)
    )
    livePlayerState.refreshPlayerEnvironmentAfterTick(listOf(event.player))
  }

  @EventHandler(priority = EventPriority.MONITOR)
  fun onPlayerChangedWorld(event: PlayerChangedWorldEvent) {
    events.mapPositionChanged(event.player)
    // PlayerChangedWorldEvent fires after the move, so player.world is already the destination;
    // worldName and toWorld are therefore equal, and event.from is the origin.
    events.recordPlayerEvent(
      type = ServerEventType.PLAYER_CHANGED_WORLD,
      player = event.player,
      worldName = event.player.world.name,
      details = mapOf(
        "fromWorld" to event.from.name,
        "toWorld" to event.player.world.name
      )
    )
    livePlayerState.refreshPlayerEnvironmentAfterTick(listOf(event.player))
  }

  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  fun onPlayerGameModeChange(event: PlayerGameModeChangeEvent) {
    events.mapPositionChanged(event.player)
    events.recordPlayerEvent(
      type = ServerEventType.PLAYER_GAME_MODE_CHANGED,
      player = event.player,
      details = mapOf("gameMode" to event.newGameMode.name)
    )
  }

  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  fun onInvisibilityChanged(event: EntityPotionEffectEvent) {
    // Only added or removed invisibility matters here, because it changes whether the player
    // should be shown.
    if (event.modifiedType != PotionEffectType.INVISIBILITY) return
    // Potion events also fire for non-player entities, and those are ignored.
    val player = event.entity as? Player ?: return
    events.mapPositionChanged(player)
  }

  @EventHandler(priority = EventPriority.MONITOR)
  fun onPlayerAdvancement(event: PlayerAdvancementDoneEvent) {
    events.recordPlayerEvent(
      type = ServerEventType.PLAYER_ADVANCEMENT,
      player = event.player,
      details = mapOf("advancement" to event.advancement.key.toString())
    )
  }

  @EventHandler(priority = EventPriority.MONITOR)
  fun onPlayerLevelChange(event: PlayerLevelChangeEvent) {
    events.recordPlayerEvent(
      type = ServerEventType.PLAYER_LEVEL_CHANGED,
      player = event.player,
      details = mapOf(
        "oldLevel" to event.oldLevel.toString(),
        "newLevel" to event.newLevel.toString()
      )
    )
  }

  // --- Chat & weather ---

  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  fun onPlayerChat(event: AsyncPlayerChatEvent) {
    // AsyncPlayerChatEvent can fire off the main server thread, so onMinecraftChat may be called
    // from a chat thread.
    events.onMinecraftChat(event.player, event.message)
  }

  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  fun onWeatherChange(event: WeatherChangeEvent) {
    // toWeatherState is true when the world starts raining and false when it clears, and it is
    // stored as "true" or "false".
    events.recordServerEvent(
      createEventRecord(
        ServerEventType.WEATHER_CHANGED,
        worldName = event.world.name,
        details = mapOf("toWeatherState" to event.toWeatherState().toString())
      )
    )
    // Every player currently in the affected world is refreshed, because weather is a per-world
    // state.
    livePlayerState.refreshPlayerWeatherAfterTick(event.world.players)
  }

  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  fun onThunderChange(event: ThunderChangeEvent) {
    events.recordServerEvent(
      createEventRecord(
        ServerEventType.THUNDER_CHANGED,
        worldName = event.world.name,
        details = mapOf("toThunderState" to event.toThunderState().toString())
      )
    )
    livePlayerState.refreshPlayerWeatherAfterTick(event.world.players)
  }

  /**
   * Builds the server-wide records; its parameters default to null or an empty map, so server and
   * world events simply leave out the player fields.
   */
  private fun createEventRecord(
    type: ServerEventType,
    playerId: UserId? = null,
    playerName: String? = null,
    worldName: String? = null,
    details: Map<String, String> = emptyMap()
  ): ServerEventRecord {
    // Generate a unique id for the record.
    val id = java.util.UUID.randomUUID().toString()
    // The timestamp is wall-clock milliseconds taken when the handler runs, not when the game
    // action itself happened.
    val now = System.currentTimeMillis()
    return ServerEventRecord(
      id = id,
      type = type,
      occurredAtEpochMillis = now,
      playerId = playerId,
      playerName = playerName,
      worldName = worldName,
      details = details
    )
  }
}
