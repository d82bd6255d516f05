/*
 * Names the route signature: connection id and envelope in, optional reply out.
 */
package de.alralio.apptransport.protocol

import de.alralio.protocol.ClientEnvelope
import de.alralio.protocol.ServerEnvelope

typealias ProtocolRoute = suspend (String, ClientEnvelope) -> ServerEnvelope?
