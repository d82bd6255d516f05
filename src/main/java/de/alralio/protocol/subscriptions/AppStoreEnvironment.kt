package de.alralio.protocol.subscriptions

import kotlinx.serialization.Serializable

/** App Store environments a purchase can come from. */
@Serializable
enum class AppStoreEnvironment { PRODUCTION, SANDBOX, XCODE }
