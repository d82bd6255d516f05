/*
 * Holds the limits and message-type sets shared by the Ktor WebSocket connection handler, and
 * JvmName fixes the JVM class name that holds these top-level declarations.
 */
@file:JvmName("KtorWebSocketConnectionHandlerKt")

package de.alralio.apptransport.ktor

import de.alralio.protocol.MessageType

internal const val MAX_PARALLEL_MAP_REQUESTS = 3

internal const val MAX_QUEUED_CENTRAL_REQUESTS = 4

internal const val MAX_CONCURRENT_CENTRAL_REQUESTS = 16

/**
 * The value is in milliseconds, so 4_000L is four seconds.
 */
internal const val CENTRAL_REQUEST_TIMEOUT_MILLIS = 4_000L

/**
 * setOf keeps the given order and drops duplicates, so each type counts once.
 */
internal val CENTRAL_REQUEST_TYPES = setOf(
    MessageType.GET_PUSH_QUOTA,
    MessageType.GET_PUSH_QUOTA_EXHAUSTED,
    MessageType.GET_PUSH_USAGE_BY_KIND,
    MessageType.GET_SUBSCRIPTION_STATUS,
    MessageType.START_PRO_SUBSCRIPTION_CHECKOUT,
    MessageType.CLAIM_PRO_SUBSCRIPTION,
    MessageType.RESTORE_PRO_SUBSCRIPTION,
    MessageType.PREVIEW_PRO_SUBSCRIPTION_TRANSFER,
    MessageType.TRANSFER_PRO_SUBSCRIPTION,
    MessageType.CHECK_PLUGIN_UPDATE,
    MessageType.DOWNLOAD_PLUGIN_UPDATE,
    MessageType.GET_PLUGIN_RELEASE_HISTORY,
    MessageType.RESTART_SERVER,
)

internal val IDENTITY_PROOF_TYPES = setOf(
    MessageType.PAIRING_PROOF,
    MessageType.AUTHENTICATION_PROOF,
)
