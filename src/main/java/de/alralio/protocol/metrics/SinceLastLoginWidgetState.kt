/*
 * Three widget states, serialized by their constant names unless annotated otherwise.
 */
package de.alralio.protocol.metrics

import kotlinx.serialization.Serializable

@Serializable
enum class SinceLastLoginWidgetState {
    NOT_VISIBLE,
    EMPTY_STATE,
    FACTS,
}
