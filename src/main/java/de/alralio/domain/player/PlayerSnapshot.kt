package de.alralio.domain.player

/** Current state of a player for the snapshot. */
public data class PlayerSnapshot(
    public val id: UserId,
    public val username: String,
    public val online: Boolean,
    public val roles: Set<MinecraftRole>,
    public val onlineSinceEpochMillis: Long? = null,
    public val skinIdentifier: String? = null,
    public val skinModel: MinecraftSkinModel? = null,
    public val worldName: String? = null,
    public val isSleeping: Boolean = false,
    public val weather: PlayerWeather = PlayerWeather(),
    public val isUnderground: Boolean = false,
)
