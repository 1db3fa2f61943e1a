/*
 * Declares the operations a chat view offers, plus a shared title string for its window.
 */
package org.nortador.desktopapp.view.chat

/**
 * Common API of chat view
 */
interface ChatWebView {

    fun launch()

    fun loadChat()

    fun closeChat()

    fun show()

    fun hide()

    fun setIsAlwaysOnTop(isAlwaysOnTop: Boolean)

    fun executeCommand(command: String)

    companion object {
        const val CHAT_TITLE = "Nortador Chat Session"
    }
}
