/*
 * Host confirmation settings: a keyword and a thirty-second lifetime.
 */
package de.alralio.plugin.bukkit.command

private const val CONFIRM_KEYWORD = "confirm"

private const val CONFIRMATION_LIFETIME_MILLIS = 30_000L
