/*
 * Version tag that comes first in every push encryption associated-data encoding.
 */
package de.alralio.pushprotocol

const val CURRENT_PUSH_ENCRYPTION_VERSION = "alralio-push-e2e-v1"
