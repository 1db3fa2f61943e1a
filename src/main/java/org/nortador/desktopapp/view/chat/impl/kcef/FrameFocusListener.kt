/*
 * Reports a component's focus changes to a ChatWebViewListener through isFocused, passing true
 * when focus is gained and false when it is lost.
 */
package org.nortador.desktopapp.view.chat.impl.kcef

import java.awt.event.FocusEvent
import java.awt.event.FocusListener
import org.nortador.desktopapp.view.chat.ChatWebViewListener

internal class FrameFocusListener(private val chatWebViewListener: ChatWebViewListener) : FocusListener {
    override fun focusGained(e: FocusEvent?) {
        chatWebViewListener.isFocused(true)
    }

    override fun focusLost(e: FocusEvent?) {
        chatWebViewListener.isFocused(false)
    }
}
