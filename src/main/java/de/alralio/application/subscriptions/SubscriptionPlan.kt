/*
 * Names the two subscription tiers a status can report.
 */
package de.alralio.application.subscriptions

enum class SubscriptionPlan {
    FREE,
    PRO,
}
