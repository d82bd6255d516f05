/*
 * Names the push delivery service; PushTargetRegistration picks its token validation rules from
 * it.
 */
package de.alralio.application.security.devices

/**
 * Push provider used by a registered iOS or Android token.
 */
enum class PushProvider {
    APNS,
    FCM,
}
