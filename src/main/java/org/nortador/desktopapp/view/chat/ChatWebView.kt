/*
 * Contract for a chat view: its lifecycle, visibility, always-on-top state and command execution.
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
}
