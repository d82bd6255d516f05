/*
 * Names the string keys of server event detail maps, such as the session duration entry that
 * PresenceEventDetails.left writes. Keeping them in one object lets the code that writes these
 * maps and the code that reads them agree on the spelling.
 */
package de.alralio.domain.events

object ServerEventDetailKey {
    const val SESSION_DURATION_MILLIS = "sessionDurationMillis"
    const val CHAT_MESSAGE = "message"
    const val LOGIN_RESULT = "result"
    const val KICK_REASON = "reason"
    const val KICK_REASON_KEY = "reasonKey"
    /**
     * Unlike most constants here, this is a prefix for keys rather than a complete key.
     */
    const val KICK_REASON_ARGUMENT_PREFIX = "reasonArg"
    const val DEATH_MESSAGE = "deathMessage"
    const val DEATH_KEY = "deathKey"
    /**
     * This is also a prefix, not a complete key.
     */
    const val DEATH_ARGUMENT_PREFIX = "deathArg"
    const val RESPAWN_REASON = "respawnReason"
    const val FROM_WORLD = "fromWorld"
    const val TO_WORLD = "toWorld"
    const val GAME_MODE = "gameMode"
    const val ADVANCEMENT = "advancement"
    const val ADVANCEMENT_TITLE = "advancementTitle"
    const val OLD_LEVEL = "oldLevel"
    const val NEW_LEVEL = "newLevel"
    const val TO_WEATHER_STATE = "toWeatherState"
    const val TO_THUNDER_STATE = "toThunderState"
    const val UNLOAD_CANCELLED = "unloadCancelled"
    const val ALERT_TEXT = "text"
    const val ALERT_SENDER_KIND = "senderKind"
    const val PLUGIN_VERSION = "version"
    const val PLUGIN_PREVIOUS_VERSION = "previousVersion"
    const val PLUGIN_COMMIT_HASH = "commitHash"
    const val PLUGIN_PREVIOUS_COMMIT_HASH = "previousCommitHash"
    const val KILLER_ID = "killerId"
    const val DAMAGE_SOURCE = "damageSource"
}
