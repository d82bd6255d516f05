/*
 * Read-only view of a user's key versions, plus the version numbers each device acknowledged or
 * was granted.
 */
package de.alralio.application.privatemessaging.keys

data class UserMessageKeySnapshot(
    val versions: List<UserMessageKeyVersion>,
    val acknowledgements: Map<String, Set<Int>>,
    val grants: Map<String, Set<Int>>,
) {
    /**
     * The highest version number wins; null when versions is empty.
     */
    val current: UserMessageKeyVersion?
        get() = versions.maxByOrNull { it.version }

    /**
     * Unknown devices yield an empty set.
     */
    fun acknowledged(deviceId: String): Set<Int> =
        acknowledgements[deviceId].orEmpty()

    fun granted(deviceId: String): Set<Int> =
        grants[deviceId].orEmpty()
}
