/*
 * Turns labels, senders and message text into single-line chat strings using legacy § formatting
 * codes. Every public builder shares one tag prefix and a fixed palette. All caller text first
 * goes through plain, so caller input cannot inject its own formatting. The fixed colors and bold
 * are added only after that.
 */
package de.alralio.platform.bukkit.message

object MinecraftMessageStyle {
    private val secondary = "§7"
    private val primary = "§f"
    private val bold = "§l"
    private val reset = "§r"

    /**
     * Each of these holds the expanded hex sequence that rgb builds, not the hex text.
     */
    val accent = rgb("4DCB70")
    val communication = rgb("64D2E1")
    val highlight = rgb("FFB85C")
    val destructive = rgb("FF5555")

    enum class Kind { INFO, SETUP, SUCCESS, WARNING, ERROR }

    fun system(
        prefix: String,
        kind: Kind,
        message: String,
        emphasized: List<String> = emptyList(),
    ): String {
        // The kind only chooses the label color; the content always starts in primary white.
        val color = when (kind) {
            Kind.INFO -> secondary
            Kind.SETUP -> communication
            Kind.SUCCESS -> accent
            Kind.WARNING -> highlight
            Kind.ERROR -> destructive
        }
        // Longest terms first so the regex alternation prefers the longest match
        val emphasis = emphasized
            .map(::plain)
            .filter(String::isNotEmpty)
            .distinct()
            .sortedByDescending(String::length)
        // With no usable terms, no regex is built and the content is only sanitised.
        val safeContent = if (emphasis.isEmpty()) {
            plain(message)
        } else {
            val pattern = emphasis.joinToString("|") { Regex.escape(it) }.toRegex()
            // Matching runs on the already sanitised text. The inserted reset also clears the
            // color, so primary is set again after each bolded term.
            plain(message).replace(pattern) { "$bold${it.value}$reset$primary" }
        }
        return "${this.prefix}$color[${plain(prefix)}] $primary$safeContent$reset"
    }

    fun chat(prefix: String, senderName: String, message: String): String =
        "${this.prefix}$communication[${plain(prefix)}] $primary$bold${plain(senderName)}$reset${secondary}: $primary${plain(message)}$reset"

    fun privateChat(prefix: String, senderName: String, recipientName: String, message: String): String =
        "${this.prefix}$communication[${plain(prefix)}] $primary$bold${plain(senderName)}$reset$secondary → $primary$bold${plain(recipientName)}$reset${secondary}: $primary${plain(message)}$reset"

    // Strips formatting codes and replaces control and line-separator characters with spaces
    fun plain(value: String): String =
        value
            .replace(Regex("(?i)§[0-9a-fk-orx]"), "")
            .map { character ->
                if (character.isISOControl() || character == '\u2028' || character == '\u2029' || character == '§') ' '
                else character
            }
            .joinToString("")

    private val prefix = "$secondary[$accent${bold}AlraLio${reset}$secondary] "

    // Builds a hex color code in the "§x§R§R§G§G§B§B" format
    private fun rgb(hex: String): String =
        "§x" + hex.map { "§$it" }.joinToString("")
}
