/*
 * Marks an APNs target as sandbox or production; PushTargetRegistration requires it only for APNs.
 */
package de.alralio.application.security.devices

/**
 * APNs environment of a push target.
 */
enum class PushTargetEnvironment {
    SANDBOX,
    PRODUCTION,
}
