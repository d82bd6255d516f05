/*
 * Regex patterns for lowercase hex commit hashes of 40 or 64 characters and 64-character SHA-256
 * digests.
 */
package de.alralio.centralapi.releases

import kotlin.text.Regex

private val PLUGIN_RELEASE_COMMIT_HASH: Regex = "[0-9a-f]{40}|[0-9a-f]{64}".toRegex()

private val PLUGIN_RELEASE_SHA_256: Regex = "[0-9a-f]{64}".toRegex()
