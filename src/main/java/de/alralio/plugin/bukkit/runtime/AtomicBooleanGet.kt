/*
 * Wraps an AtomicBoolean as a zero-argument Boolean function that reads the flag's current value
 * on every call.
 */
package de.alralio.plugin.bukkit.runtime

import java.util.concurrent.atomic.AtomicBoolean

internal class AtomicBooleanGet(private val value: AtomicBoolean) :
    // Function signature being implemented
    () -> Boolean {
    override fun invoke(): Boolean = value.get()
}
