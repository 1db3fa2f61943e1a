/*
 * Holds the chat window's observable state as four private MutableStateFlows: whether it is open,
 * whether it is focused, whether its page has loaded, and a nullable context string. Each flow is
 * exposed read-only through the ChatState properties. Only the internal setters below can change
 * the values.
 */
package org.nortador.desktopapp.coresdk.chat

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

internal class ChatStateFlow : ChatState {
    /**
     * Until a setter runs, the window is closed, unfocused and not loaded, and has no context.
     */
    private val _isOpen = MutableStateFlow(false)
    override val isOpen: StateFlow<Boolean> = _isOpen.asStateFlow()

    private val _context = MutableStateFlow<String?>(null)
    override val context: StateFlow<String?> = _context.asStateFlow()

    private val _focused = MutableStateFlow(false)
    override val focused: StateFlow<Boolean> = _focused.asStateFlow()

    private val _pageLoaded = MutableStateFlow(false)
    override val pageLoaded: StateFlow<Boolean> = _pageLoaded.asStateFlow()

    internal fun isOpen(open: Boolean) {
        // The update lambda ignores the old value, so this just replaces it. StateFlow does not
        // emit a value equal to the current one, so repeated identical calls notify collectors
        // only once.
        _isOpen.update { open }
    }

    internal fun updateContext(context: String?) {
        _context.update { context }
    }

    internal fun isFocused(focus: Boolean) {
        _focused.update { focus }
    }

    internal fun isPageLoaded(loaded: Boolean) {
        _pageLoaded.update { loaded }
    }
}
