/*
 * Forwards plugin enable and disable to starting and stopping the server.
 */
package de.alralio.bootstrap

class AlraLioPluginLifecycle(
    private val server: AlraLioServer,
) {
    fun onEnable() {
        server.start()
    }

    fun onDisable() {
        server.stop()
    }
}
