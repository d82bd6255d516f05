package de.alralio.domain.player

/** Identifies a user by an opaque string value. */
@JvmInline value class UserId(val value: String)
