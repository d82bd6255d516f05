/*
 * Closed set of kinds that a server event record can carry.
 */
package de.alralio.domain.events

/**
 * Entry order fixes each ordinal and the natural ordering, so inserting or reordering entries
 * changes both.
 */
enum class ServerEventType {
    SERVER_STARTED,
    SERVER_STOPPED,
    SERVER_RELOADED,
    PLUGIN_UPDATE_AVAILABLE,
    PLUGIN_UPDATED,
    WORLD_LOADED,
    WORLD_UNLOADED,
    WORLD_SAVED,
    PLAYER_LOGIN_ATTEMPTED,
    PLAYER_LOGIN_RESULT,
    PLAYER_FIRST_JOINED,
    PLAYER_JOINED,
    PLAYER_LEFT,
    PLAYER_KICKED,
    PLAYER_DIED,
    PLAYER_RESPAWNED,
    PLAYER_CHANGED_WORLD,
    PLAYER_GAME_MODE_CHANGED,
    PLAYER_ADVANCEMENT,
    PLAYER_LEVEL_CHANGED,
    PLAYER_CHAT,
    WEATHER_CHANGED,
    THUNDER_CHANGED,
    CUSTOM_ALERT,
    ;
}
