/*
 * Turns the chat web view's show, hide and focus callbacks into ChatStateUpdater calls, so onShow
 * and onHide set the open flag to true and false.
 */
package org.nortador.desktopapp.coresdk.chat.impl

import org.nortador.desktopapp.coresdk.chat.ChatStateUpdater
import org.nortador.desktopapp.view.chat.ChatWebViewListener

internal class ChatWebViewListenerImpl(
    private val chatStateUpdater: ChatStateUpdater
): ChatWebViewListener {
    override fun onShow() {
        chatStateUpdater.isOpen(true)
    }

    override fun onHide() {
        chatStateUpdater.isOpen(false)
    }

    override fun isFocused(focus: Boolean) {
        chatStateUpdater.isFocused(focus)
    }
}
