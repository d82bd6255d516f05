/*
 * Reports whether a private chat was delivered or found the recipient offline.
 */
package de.alralio.application.privatemessaging

enum class PrivateChatDeliveryResult {
    DELIVERED,
    RECIPIENT_OFFLINE,
}
