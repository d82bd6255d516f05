/*
 * A suspending callback that accepts a Boolean and does nothing.
 */
package de.alralio.platform.bukkit.adapter

private class BooleanNoOp {
  suspend operator fun invoke(value: Boolean): Unit = Unit
}
