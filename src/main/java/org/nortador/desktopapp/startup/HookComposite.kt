/*
 * Wraps a list of hooks so that initialize() and run() each call that method on every hook in list
 * order, stopping at the first hook that throws.
 */
package org.nortador.desktopapp.startup

import mu.KotlinLogging

class HookComposite(private val hooks: List<Hook>) {
    private val logger = KotlinLogging.logger {}

    suspend fun initialize() {
        hooks.forEach { it.initialize() }
    }

    suspend fun run() {
        logger.debug { "Starting hook process" }
        hooks.forEach {
            logger.debug { "Running hook: ${it::class.java.name}..." }
            it.run()
            logger.debug { "Hook ran" }
        }
    }
}
