/*
 * Declares the chat web view's operations: launching, loading and closing chat, visibility,
 * always-on-top, commands and reload.
 */
package org.nortador.desktopapp.view.chat

interface ChatWebView {
    fun launch()
    fun loadChat()
    fun closeChat()
    fun show()
    fun hide()
    fun setIsAlwaysOnTop(isAlwaysOnTop: Boolean)
    fun executeCommand(command: String)
    fun resetWindowTitle()
    fun reload()
}
