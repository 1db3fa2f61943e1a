package org.nortador.desktopapp.coresdk.agent

import org.nortador.agent.Agent
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEvent

interface DesktopAppAgent : Agent {

    override var agentVersion: String

    val managedShortPressKeyCodes: Set<KeyCode>

    /**
     * Keys whose long press this agent handles; none unless the agent says otherwise.
     */
    val managedLongPressKeyCodes: Set<KeyCode>
        get() = emptySet()

    /**
     * This is a suspend function, so callers must invoke it from a coroutine.
     */
    suspend fun handleKeyEvent(event: KeyEvent)

    suspend fun handleLongPressEvent(event: KeyEvent) {
        throw UnsupportedOperationException("$agentName does not handle long press of ${event.keyCode}")
    }

}
