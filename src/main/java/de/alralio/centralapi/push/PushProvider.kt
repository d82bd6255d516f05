package de.alralio.centralapi.push

import kotlinx.serialization.Serializable

/** Push service that a target's token belongs to. */
@Serializable
public enum class PushProvider { APNS, FCM }
