/*
 * Lazily supplies a fixed log message announcing that the stage started.
 */
package org.nortador.sharedui

internal object StageStartedMessage : () -> Any? {
    override fun invoke(): Any {
        return "Stage started"
    }
}
