/*
 * Holds a timestamp and id that the codec turns into a private-message cursor token.
 */
package de.alralio.apptransport.protocol.privatemessaging

data class MessageCursor(val timestamp: Long, val id: String)
