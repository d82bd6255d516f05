/*
 * Two-valued choice, SUPPRESS or ALLOW, carried by every notification kind and queued delivery.
 */
package de.alralio.application.push

enum class OnlinePlayerDelivery {
    SUPPRESS, ALLOW
}
