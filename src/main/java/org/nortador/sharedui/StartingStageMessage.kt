/*
 * Lazily supplies a fixed log message announcing that the stage is starting.
 */
package org.nortador.sharedui

internal object StartingStageMessage : () -> Any? {
    override fun invoke(): Any {
        return "Starting stage ..."
    }
}
