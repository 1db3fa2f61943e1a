/*
 * Builds the focus-steal log text only when invoked, so the reason is turned into text only then.
 */
package org.nortador.sharedui

import org.nortador.sharedui.fxviews.utils.StealFocusReason

private class FocusStealMessage(private val reason: StealFocusReason) : () -> Any? {
    override fun invoke(): String {
        return "Activating window and stealing focus because: $reason"
    }
}
