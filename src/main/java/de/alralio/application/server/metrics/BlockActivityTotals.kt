/*
 * Pairs a count of blocks broken with a count of blocks placed.
 */
package de.alralio.application.server.metrics

data class BlockActivityTotals(val broken: Long, val placed: Long)
