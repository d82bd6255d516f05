/*
 * Carries a rejection code string, which also becomes the exception message.
 */
package de.alralio.application.subscriptions

class SubscriptionRejectedException(val code: String) : IllegalStateException(code)
