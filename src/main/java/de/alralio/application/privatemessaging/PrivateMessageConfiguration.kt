/*
 * Fixes the UTF-8 byte limit per message, the page size cap and the encryption version tag.
 */
package de.alralio.application.privatemessaging

const val MAX_PRIVATE_MESSAGE_UTF8_BYTES = 1024
const val MAX_PRIVATE_MESSAGE_PAGE_SIZE = 100
const val PRIVATE_MESSAGE_ENCRYPTION_VERSION = "alralio-message-e2e-v2"
