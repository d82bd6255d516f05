/*
 * Origin of a block or unblock action, passed to the repository.
 */
package de.alralio.application.blocking

enum class PlayerBlockSource { APP, MINECRAFT }
