/*
 * Keeps one KeyCodesHandler per agent, built from its short- and long-press key codes, and
 * rebuilds that list only when refresh is called.
 */
package org.nortador.desktopapp.coresdk.rcu.impl

import kotlinx.coroutines.flow.MutableStateFlow
import org.nortador.desktopapp.coresdk.agent.DesktopAppAgent

internal class KeyCodesHandlerCache(
    private val agents: List<DesktopAppAgent>
) {
    private val _handlerFlow = MutableStateFlow<List<KeyCodesHandler>>(getHandler())

    /**
     * Rereads every agent's key codes; cachedHandler returns the new list afterward.
     */
    suspend fun refresh() {
        _handlerFlow.emit(getHandler())
    }

    private fun getHandler() = agents.map { agent ->
        KeyCodesHandler(agent.managedShortPressKeyCodes, agent.managedLongPressKeyCodes, agent)
    }

    val cachedHandler: List<KeyCodesHandler> get() = _handlerFlow.value
}
