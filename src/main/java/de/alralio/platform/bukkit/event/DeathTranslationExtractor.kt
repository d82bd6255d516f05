/*
 * Pulls the translation key and its arguments out of a death message or kick reason, using
 * reflection on the Adventure text classes. Each event entry point reads the component through a
 * reflective getter and hands it to the shared details routine. That routine checks that the
 * component is translatable, filters it by key prefix and turns its arguments into numbered
 * plain-text entries. Any reflection or cast failure gives an empty map instead of an exception.
 */
package de.alralio.platform.bukkit.event

import org.bukkit.event.entity.PlayerDeathEvent
import org.bukkit.event.player.PlayerKickEvent

object DeathTranslationExtractor {
    fun details(event: PlayerDeathEvent): Map<String, String> = runCatching {
        details(event.javaClass.getMethod("deathMessage").invoke(event))
    }.getOrDefault(emptyMap())

    fun kickReasonDetails(event: PlayerKickEvent): Map<String, String> = runCatching {
        // An empty prefix accepts every key, and the entries become reasonKey, reasonArg0,
        // reasonArg1 and so on.
        details(event.javaClass.getMethod("reason").invoke(event), keyPrefix = "", keyField = "reasonKey", argumentPrefix = "reasonArg")
    }.getOrDefault(emptyMap())

    /**
     * Key "death.attack.player" with two arguments gives deathKey plus deathArg0 and deathArg1.
     * The early returns leave the whole function because runCatching is inline.
     */
    fun details(component: Any?, keyPrefix: String = "death.", keyField: String = "deathKey", argumentPrefix: String = "deathArg"): Map<String, String> = runCatching {
        if (component == null) return emptyMap()
        // Classes are looked up through the component's own loader, so they match the Adventure
        // types that built it.
        val loader = component.javaClass.classLoader
        val translatable = Class.forName("net.kyori.adventure.text.TranslatableComponent", false, loader)
        if (!translatable.isInstance(component)) return emptyMap()
        val key = translatable.getMethod("key").invoke(component) as String
        if (!key.startsWith(keyPrefix)) return emptyMap()
        val arguments = translatable.getMethod("arguments").invoke(component) as List<*>
        buildMap {
            put(keyField, key)
            // A null argument or loader throws here, and runCatching then turns the whole result
            // into an empty map.
            arguments.forEachIndexed { index, argument -> put("$argumentPrefix$index", plainText(argument!!, loader!!)) }
        }
    }.getOrDefault(emptyMap())

    /**
     * A null value gives "", and a nested translatable gives its key. Any other non-component
     * gives its toString, and a component is rendered with the plain-text serializer.
     */
    private fun plainText(argument: Any, loader: ClassLoader): String {
        val argumentType = Class.forName("net.kyori.adventure.text.TranslationArgument", false, loader)
        val value = argumentType.getMethod("value").invoke(argument) ?: return ""

        val translatableType = Class.forName("net.kyori.adventure.text.TranslatableComponent", false, loader)
        if (translatableType.isInstance(value)) return translatableType.getMethod("key").invoke(value) as String
        val componentType = Class.forName("net.kyori.adventure.text.Component", false, loader)
        if (!componentType.isInstance(value)) return value.toString()
        val serializerType = Class.forName("net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer", false, loader)
        val serializer = serializerType.getMethod("plainText").invoke(null)
        val method = serializerType.getMethod("serialize", componentType)
        return method.invoke(serializer, value) as String
    }

}
