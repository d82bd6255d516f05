/*
 * Pairs a transport server with the chat service it serves, exposes that service read-only, and
 * delegates start and stop straight to the transport.
 */
package de.alralio.bootstrap

import de.alralio.application.chat.ChatApplicationService
import de.alralio.apptransport.TransportServerInterface

class AlraLioServer(
    private val transport: TransportServerInterface,
    private val chatService: ChatApplicationService
) {
    val chat: ChatApplicationService
        get() = chatService

    fun start() = transport.start()

    fun stop() = transport.stop()
}
