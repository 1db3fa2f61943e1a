/*
 * Adapts ChatStateFlow to ChatStateUpdater by forwarding each call unchanged to its matching
 * internal setter, so writers need only the interface.
 */
package org.nortador.desktopapp.coresdk.chat

internal class ChatStateFlowUpdater(
    private val state: ChatStateFlow
) : ChatStateUpdater {
    override fun isOpen(open: Boolean) {
        state.isOpen(open)
    }

    override fun updateContext(context: String?) {
        state.updateContext(context)
    }

    override fun isFocused(focus: Boolean) {
        state.isFocused(focus)
    }

    override fun pageLoaded(loaded: Boolean) {
        state.isPageLoaded(loaded)
    }
}
