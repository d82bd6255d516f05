/*
 * Holds the single subscription error code, which is sent on the wire as its constant name through
 * wireCode.
 */
package de.alralio.protocol

/**
 * Stable subscription-management error codes.
 *
 * These values are serialized with enum names and must not be renamed.
 */
enum class SubscriptionErrorCode : WireErrorCode {
    PRO_SUBSCRIPTION_CHECKOUT_PENDING;

    override val wireCode: String get() = name
}
