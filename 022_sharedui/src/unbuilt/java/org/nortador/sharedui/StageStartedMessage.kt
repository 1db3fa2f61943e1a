/*
 * Function object that always returns the fixed text "Stage started".
 */
package org.nortador.sharedui

object StageStartedMessage : () -> String {
    override fun invoke(): String {
        return "Stage started"
    }
}
