/*
 * Lists the App Store environments a billing request can come from.
 */
package de.alralio.application.subscriptions

enum class AppStoreEnvironment {
    PRODUCTION,
    SANDBOX,
    XCODE
}
