/*
 * Defines the two roles.
 */
package de.alralio.application.security.authorization

enum class AlraLioRole {
    USER,
    ADMIN,
    ;

    companion object {
        /**
         * Matching trims the input and ignores case, so " admin " gives ADMIN. Unmatched text
         * throws IllegalArgumentException.
         */
        fun parse(value: String): AlraLioRole =
            entries.firstOrNull { it.name.equals(value.trim(), ignoreCase = true) }
                ?: throw IllegalArgumentException("Unknown AlraLio role: $value")
    }
}
