package de.alralio.domain.player

/** One Minecraft account known by this plugin instance. */
public data class KnownPlayer(
    public val id: UserId,
    public val username: String,
    public val lastSeenAtEpochMillis: Long,
    public val online: Boolean,
    public val minecraftLocale: String? = null,
    public val skinIdentifier: String? = null,
    public val skinModel: MinecraftSkinModel? = null,
)
