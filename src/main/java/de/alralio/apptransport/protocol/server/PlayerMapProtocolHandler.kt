/*
 * Validation constants for map messages: a strict revision pattern and a fixed set of allowed
 * cache limits, including zero.
 */
package de.alralio.apptransport.protocol.server

import kotlin.text.Regex

/** A map revision is exactly 64 lowercase hex characters. */
private val MAP_REVISION = Regex("[0-9a-f]{64}")

private const val MEBIBYTE = 1024L * 1024L

/** Accepted map cache limits, in bytes. */
private val CACHE_LIMIT_BYTES = setOf(256L * MEBIBYTE, 500L * MEBIBYTE, 1024L * MEBIBYTE, 0L)
