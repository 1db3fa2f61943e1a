/*
 * Exposes one parameterless action, execute, that implementations supply and callers trigger.
 */
package org.nortador.desktopapp.service

interface RestartFunction {
    fun execute()
}
