/*
 * Lists two transport session kinds: app and background query.
 */
package de.alralio.apptransport.connection

enum class TransportSessionKind { APP, BACKGROUND_QUERY }
