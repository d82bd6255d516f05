/*
 * Holds a username and id that the codec turns into a linked-player cursor token.
 */
package de.alralio.apptransport.protocol.privatemessaging

data class LinkedPlayerCursor(val username: String, val id: String)
