/*
 * Supplies a log message, built only when invoked, that names the reason the window is taking
 * focus.
 */
package org.nortador.sharedui

import org.nortador.sharedui.fxviews.utils.StealFocusReason

internal class ActivationLogMessage(val reason: StealFocusReason) : () -> Any? {
    override fun invoke(): Any {
        return "Activating window and stealing focus because: $reason"
    }
}
