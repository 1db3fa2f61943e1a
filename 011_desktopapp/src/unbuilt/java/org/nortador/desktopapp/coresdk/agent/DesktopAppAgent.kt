package org.nortador.desktopapp.coresdk.agent

import org.nortador.agent.Agent
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEvent

interface DesktopAppAgent : Agent {

    var agentVersion: String

    val managedKeyCodes: Set<KeyCode>

    /**
     * This is a suspend function, so callers must invoke it from a coroutine.
     */
    suspend fun handleKeyEvent(event: KeyEvent)

}
