/*
 * Raised when a beta release can no longer be downloaded or installed.
 */
package de.alralio.plugin.bukkit.update

class BetaReleaseUnavailableException : IllegalStateException(
    "The beta is no longer available to this installation."
)
