/*
 * Ties each Pro subscription term to its store product ID.
 */
package de.alralio.application.subscriptions

enum class ProSubscriptionTerm(val productId: String) {
    MONTH("de.alralio.pro.month"),
    YEAR("de.alralio.pro.year");

    companion object {
        /**
         * Reverse lookup by exact product ID, so "de.alralio.pro.year" gives YEAR, while null
         * or unrecognised IDs give null.
         */
        fun fromProductId(productId: String?): ProSubscriptionTerm? {
            return entries.firstOrNull { it.productId == productId }
        }
    }
}
