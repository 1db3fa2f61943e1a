package org.nortador.desktopapp.coresdk.rcu

import org.nortador.agent.KeyEventAction
import org.nortador.agent.model.KeyEvent as CoreModelKeyEvent

/**
 * A press or release of one remote or keyboard key.
 */
data class KeyEvent(
    val keyAction: KeyEventAction,
    val keyCode: KeyCode,
)

fun KeyEvent.toCoreModelKeyEvent(): CoreModelKeyEvent = CoreModelKeyEvent(keyCode.name, keyAction.name)
