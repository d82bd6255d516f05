/*
 * Holds the token length cap that PushNotificationTarget checks at construction.
 */
@file:JvmName("PushNotificationTargetKt")

package de.alralio.centralapi.push

public const val MAXIMUM_PUSH_TOKEN_LENGTH: Int = 4096
