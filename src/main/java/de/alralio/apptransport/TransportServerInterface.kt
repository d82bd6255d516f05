/*
 * Minimal contract for a transport server: implementations provide start and stop.
 */
package de.alralio.apptransport

/**
 * Server-Oberfläche des Transports mit Start und Stopp.
 */
interface TransportServerInterface {
    fun start()

    fun stop()
}
