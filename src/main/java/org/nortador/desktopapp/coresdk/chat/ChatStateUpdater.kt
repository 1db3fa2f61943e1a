/*
 * Write-only interface for chat open, focus, page-loaded and context.
 */
package org.nortador.desktopapp.coresdk.chat

internal interface ChatStateUpdater {
    fun isOpen(open: Boolean)
    fun updateContext(context: String?)
    fun isFocused(focus: Boolean)
    fun pageLoaded(loaded: Boolean)
}
