/*
 * Wraps an AtomicBoolean as a zero-argument Boolean function that reads the flag's current value
 * on every call, carrying reflection metadata that names its get method.
 */
package de.alralio.plugin.bukkit.runtime

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.FunctionReferenceImpl

internal class AtomicBooleanGet(value: AtomicBoolean) :
    // Reflection receiver (.get is Java's AtomicBoolean method)
    FunctionReferenceImpl(0, value, AtomicBoolean::class.java, "get", "get()Z", 0),
    // Function signature being implemented
    () -> Boolean {
    override fun invoke(): Boolean = this.receiver.let { it as AtomicBoolean }.get()
}
