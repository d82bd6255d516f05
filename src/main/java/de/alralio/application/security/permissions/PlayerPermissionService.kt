/*
 * Manages command permission assignments and app roles for players in the player directory. It
 * pages through players, resolves effective permission maps and pushes them to attachments. Every
 * map handed out or applied is first filled to cover all PlayerCommandPermission entries. The two
 * setters write through their repositories, record a security diagnostic event and return a fresh
 * PlayerPermissionAccess, or null when the player is not in the directory. The join,
 * online-refresh and quit hooks keep attachments in line with the stored assignments.
 */
package de.alralio.application.security.permissions

import de.alralio.application.players.KnownPlayerCursor
import de.alralio.application.players.KnownPlayerDirectoryInterface
import de.alralio.application.security.authorization.AlraLioRole
import de.alralio.application.security.devices.DeviceRoleService
import de.alralio.application.security.devices.UserRoleRepositoryInterface
import de.alralio.domain.player.KnownPlayer
import de.alralio.domain.player.PermissionValue
import de.alralio.domain.player.PlayerCommandPermission
import de.alralio.domain.player.UserId
import de.alralio.observability.DiagnosticCategory
import de.alralio.observability.DiagnosticEvent
import de.alralio.observability.DiagnosticsLevel
import de.alralio.observability.DiagnosticsLoggerInterface
import de.alralio.observability.NoOpDiagnosticsLogger

class PlayerPermissionService(
    private val repository: PlayerPermissionRepositoryInterface,
    private val playerDirectory: KnownPlayerDirectoryInterface,
    private val userRoleRepository: UserRoleRepositoryInterface,
    private val roleService: DeviceRoleService,
    private val attachments: PlayerPermissionAttachmentInterface,
    private val diagnostics: DiagnosticsLoggerInterface = NoOpDiagnosticsLogger,
) {
    suspend fun players(
        query: String?,
        limit: Int,
        after: KnownPlayerCursor? = null,
    ): PlayerPermissionPlayersPage {
        // With this bound, the directory is asked for at most 101 rows.
        require(limit in 1..100) { "limit must be between 1 and 100" }

        // A null, empty or whitespace-only query becomes null, so the directory lists players
        // without a text filter.
        val normalizedQuery = query
            ?.trim()
            ?.takeIf(String::isNotEmpty)
        // One extra row tells whether another page exists.
        val page = playerDirectory
            .list(normalizedQuery, null, limit + 1, after)
        // With limit 20, a 21-row result keeps 20 rows and sets hasMore true, while 20 rows or
        // fewer set it false.
        val pageRows = page.take(limit)
        val hasMore = page.size > pageRows.size
        // The cursor is built from the last kept row's online flag, last-seen time, username and
        // id. It is only built when more rows exist, so a null cursor marks the final page.
        val nextCursor = pageRows
            .lastOrNull()
            ?.takeIf { hasMore }
            ?.let { last ->
                KnownPlayerCursor(last.online, last.lastSeenAtEpochMillis, last.username, last.id)
            }
        // This makes one roleFor lookup per row. Players with no app role are left out of the map
        // instead of being mapped to null.
        val appRolesByUserId = pageRows
            .mapNotNull { player ->
                userRoleRepository.roleFor(player.id)?.let { role ->
                    player.id to role
                }
            }
            .toMap()

        return PlayerPermissionPlayersPage(
            players = pageRows,
            nextCursor = nextCursor,
            hasMore = hasMore,
            appRoles = appRolesByUserId,
        )
    }

    suspend fun canViewMap(playerId: UserId, inherited: suspend () -> Boolean): Boolean {
        // ADMIN returns before stored assignments are read, so even an explicit MAP DENY does not
        // block an admin.
        if (userRoleRepository.roleFor(playerId) == AlraLioRole.ADMIN) return true

        // A missing MAP entry is treated like INHERIT, and only then is the caller's inherited
        // check invoked.
        return when (repository.getAssignments(playerId)[PlayerCommandPermission.MAP]) {
            PermissionValue.ALLOW -> true
            PermissionValue.DENY -> false
            PermissionValue.INHERIT, null -> inherited()
        }
    }

    suspend fun access(playerId: UserId): PlayerPermissionAccess? =
        playerDirectory.findById(playerId)?.let { player ->
            buildAccess(player)
        }

    suspend fun setPermission(
        actorUserId: String,
        playerId: UserId,
        permission: PlayerCommandPermission,
        value: PermissionValue,
    ): PlayerPermissionAccess? {
        val player = playerDirectory.findById(playerId) ?: return null
        // The prior value is read before the write so the event can log it, with a missing entry
        // logged as INHERIT.
        val before = repository.getAssignments(playerId)[permission] ?: PermissionValue.INHERIT
        val changed = repository.setAssignment(playerId, permission, value)
        // Attachments are refreshed and the event logged only when the repository reports a
        // change. An unchanged write still returns the access snapshot.
        if (changed) {
            // Assignments are re-read after the write, so the attachment receives the full map
            // including the new value.
            val effective = effectiveAssignments(playerId)
            attachments.apply(playerId, effective)
            diagnostics.record(
                DiagnosticEvent(
                    level = DiagnosticsLevel.INFO,
                    category = DiagnosticCategory.SECURITY_AUTHENTICATION,
                    name = "player_permission_changed",
                    fields = mapOf(
                        "actorUserId" to actorUserId,
                        "targetUserId" to playerId.value,
                        "node" to permission.node,
                        "oldValue" to before.name,
                        "newValue" to value.name,
                    ),
                ),
            )
        }
        return buildAccess(player)
    }

    suspend fun setAppRole(
        actorUserId: String,
        playerId: UserId,
        role: AlraLioRole,
    ): PlayerPermissionAccess? {
        val player = playerDirectory.findById(playerId) ?: return null
        // A player without an app role is logged with an old value of NONE.
        val before = userRoleRepository.roleFor(playerId)
        roleService.setRole(userId = playerId, role = role)
        // This event is recorded on every call, whether or not setRole changed anything.
        diagnostics.record(
            DiagnosticEvent(
                level = DiagnosticsLevel.INFO,
                category = DiagnosticCategory.SECURITY_AUTHENTICATION,
                name = "player_app_role_change_requested",
                fields = mapOf(
                    "actorUserId" to actorUserId,
                    "targetUserId" to playerId.value,
                    "oldValue" to (before?.name ?: "NONE"),
                    "newValue" to role.name,
                ),
            ),
        )
        // The snapshot re-reads the role after setRole.
        return buildAccess(player)
    }

    suspend fun applyOnJoin(playerId: UserId) {
        attachments.apply(playerId, effectiveAssignments(playerId))
    }

    suspend fun applyToOnlinePlayers(onlinePlayerIds: Collection<UserId>) {
        // An empty collection returns here, before any repository query.
        if (onlinePlayerIds.isEmpty()) return

        // One batched read serves all players. A player with no stored rows gets an empty map,
        // which fills to all INHERIT.
        val assignments = repository.getAssignmentsForPlayers(onlinePlayerIds)
        onlinePlayerIds.forEach { playerId ->
            attachments.apply(playerId, withDefaults(assignments[playerId].orEmpty()))
        }
    }

    suspend fun clearOnQuit(playerId: UserId) {
        attachments.clear(playerId)
    }

    private suspend fun buildAccess(player: KnownPlayer): PlayerPermissionAccess =
        PlayerPermissionAccess(
            player = player,
            appRole = userRoleRepository.roleFor(player.id),
            permissions = effectiveAssignments(player.id),
        )

    private suspend fun effectiveAssignments(playerId: UserId): Map<PlayerCommandPermission, PermissionValue> =
        withDefaults(repository.getAssignments(playerId))

    private fun withDefaults(
        assignments: Map<PlayerCommandPermission, PermissionValue>,
    ): Map<PlayerCommandPermission, PermissionValue> =
        PlayerCommandPermission.entries.associateWith { permission ->
            assignments[permission] ?: PermissionValue.INHERIT
        }
}
