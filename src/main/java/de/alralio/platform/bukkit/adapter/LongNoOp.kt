/*
 * A suspending callback that accepts a Long and does nothing.
 */
package de.alralio.platform.bukkit.adapter

private class LongNoOp {
  suspend operator fun invoke(value: Long): Unit = Unit
}
