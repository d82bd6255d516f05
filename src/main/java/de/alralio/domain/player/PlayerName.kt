package de.alralio.domain.player

/** Player identity together with its username. */
public data class PlayerName(
    public val id: UserId,
    public val username: String,
)
