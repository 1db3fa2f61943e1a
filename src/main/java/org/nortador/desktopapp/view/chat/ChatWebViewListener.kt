/*
 * Receives the chat frame's show, hide and focus changes.
 */
package org.nortador.desktopapp.view.chat

interface ChatWebViewListener {
    fun onShow()
    fun onHide()
    fun isFocused(focus: Boolean)
}
