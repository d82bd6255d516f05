/*
 * Lists the push notification kinds, fixing for each an online-player delivery choice and a
 * lifetime in milliseconds.
 */
package de.alralio.application.push

enum class PushNotificationKind(
    val onlinePlayerDelivery: OnlinePlayerDelivery,
    val lifetimeMillis: Long
) {
    /**
     * Only SERVER_STARTED and CUSTOM_ALERT use SUPPRESS; 10L * 60L * 1_000L is 600,000 ms.
     */
    SERVER_STARTED(OnlinePlayerDelivery.SUPPRESS, 10L * 60L * 1_000L),
    SERVER_STOPPED(OnlinePlayerDelivery.ALLOW, 10L * 60L * 1_000L),
    /**
     * Seven days: 7 × 24 × 60 × 60 × 1,000 = 604,800,000 ms, the longest lifetime here.
     */
    PLUGIN_UPDATE_AVAILABLE(OnlinePlayerDelivery.ALLOW, 7L * 24L * 60L * 60L * 1_000L),
    PLAYER_JOINED(OnlinePlayerDelivery.ALLOW, 10L * 60L * 1_000L),
    PLAYER_LEFT(OnlinePlayerDelivery.ALLOW, 10L * 60L * 1_000L),
    PLAYER_KICKED(OnlinePlayerDelivery.ALLOW, 15L * 60L * 1_000L),
    PLAYER_DIED(OnlinePlayerDelivery.ALLOW, 10L * 60L * 1_000L),
    PRIVATE_MESSAGE(OnlinePlayerDelivery.ALLOW, 24L * 60L * 60L * 1_000L),
    CUSTOM_ALERT(OnlinePlayerDelivery.SUPPRESS, 24L * 60L * 60L * 1_000L)
}
