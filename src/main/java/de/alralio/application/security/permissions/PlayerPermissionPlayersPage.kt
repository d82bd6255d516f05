/*
 * Holds one page of known players, with a cursor and a flag for fetching more, plus their
 * application roles.
 */
package de.alralio.application.security.permissions

import de.alralio.application.players.KnownPlayerCursor
import de.alralio.application.security.authorization.AlraLioRole
import de.alralio.domain.player.KnownPlayer
import de.alralio.domain.player.UserId

/**
 * The appRoles map defaults to empty, so it holds roles only when the caller supplies them.
 */
data class PlayerPermissionPlayersPage(
    val players: List<KnownPlayer>,
    val nextCursor: KnownPlayerCursor?,
    val hasMore: Boolean,
    val appRoles: Map<UserId, AlraLioRole> = emptyMap(),
)
