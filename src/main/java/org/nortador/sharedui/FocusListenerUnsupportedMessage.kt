/*
 * Lazily builds a log message naming the target OS for which no stage focus listener is defined.
 */
package org.nortador.sharedui

import org.nortador.sharedui.utils.targetOs

internal object FocusListenerUnsupportedMessage : () -> Any? {
    override fun invoke(): Any {
        return "Stage focus change listener not defined for $targetOs"
    }
}
