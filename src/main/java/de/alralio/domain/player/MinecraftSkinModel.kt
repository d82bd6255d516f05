/*
 * Names the two skin models that a player's optional skinModel can take.
 */
package de.alralio.domain.player

public enum class MinecraftSkinModel {
    CLASSIC,
    SLIM,
}
