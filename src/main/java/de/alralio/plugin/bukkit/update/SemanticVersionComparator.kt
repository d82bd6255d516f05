/*
 * Orders an available release version against the installed one by delegating to
 * PluginReleaseVersion.compare after trimming an installed string it rejects.
 */
package de.alralio.plugin.bukkit.update

import de.alralio.centralapi.releases.PluginReleaseVersion

internal object SemanticVersionComparator {
    /**
     * Compares an available release against the installed version.
     *
     * If the installed version is not a valid release version, its
     * pre-release and build suffixes are dropped before comparing.
     */
    fun compare(left: String, right: String): Int {
        val installed = if (PluginReleaseVersion.isValid(right)) {
            right
        } else {
            // If validation rejects an installed "1.4.0-dev+abc", it is cut to "1.4.0"; left is
            // always passed on unchanged.
            right.substringBefore('-').substringBefore('+')
        }
        return PluginReleaseVersion.compare(left, installed)
    }
}
