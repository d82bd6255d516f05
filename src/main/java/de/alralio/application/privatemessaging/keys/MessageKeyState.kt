/*
 * Bundles a user's message key versions, rotation flag, acknowledged and pending version lists,
 * and devices still awaiting grants.
 */
package de.alralio.application.privatemessaging.keys

public data class MessageKeyState(
    public val current: UserMessageKeyVersion?,
    public val versions: List<UserMessageKeyVersion>,
    public val rotationRequired: Boolean,
    public val acknowledgedVersions: List<Int>,
    public val pendingGrantVersions: List<Int>,
    public val devicesAwaitingGrant: List<DeviceAwaitingGrant>,
)
