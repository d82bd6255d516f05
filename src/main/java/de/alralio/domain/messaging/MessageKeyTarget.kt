/*
 * Names whom a message key is for, either a user's key at a positive version or a device, and
 * converts between that target and a prefixed canonical string.
 */
package de.alralio.domain.messaging

import de.alralio.domain.player.UserId

sealed interface MessageKeyTarget {
    val canonical: String

    data class User(val userId: UserId, val version: Int) : MessageKeyTarget {
        /**
         * Uses the same layout that parse reads back, so the two round-trip.
         */
        override val canonical get() = "user:${userId.value}:$version"

        init {
            require(version > 0) { "A user message key version must be positive." }
        }
    }

    data class Device(val deviceId: String) : MessageKeyTarget {
        override val canonical get() = "device:$deviceId"
    }

    companion object {
        /**
         * Chooses the variant by prefix; "user:a:b:3" splits at the last ':' into id "a:b" and
         * version 3, while a zero or non-numeric version throws.
         */
        fun parse(canonical: String): MessageKeyTarget {
            return when {
                canonical.startsWith("device:") -> Device(canonical.removePrefix("device:"))

                canonical.startsWith("user:") -> {
                    val rest = canonical.removePrefix("user:")
                    // The version follows the last separator; the user id may contain ':' itself.
                    val separatorIndex = rest.lastIndexOf(':')
                    User(
                        userId = UserId(rest.substring(0, separatorIndex)),
                        version = rest.substring(separatorIndex + 1).toInt(),
                    )
                }

                else -> throw IllegalArgumentException("Unknown message key target.")
            }
        }
    }
}
