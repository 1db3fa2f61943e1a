package org.nortador.desktopapp.coresdk.rcu

import org.nortador.agent.KeyEventAction

/**
 * A press or release of a remote-control button or of the key that stands in for it.
 */
data class KeyEvent(val keyAction: KeyEventAction, val keyCode: KeyCode)

fun KeyEvent.toCoreModelKeyEvent(): org.nortador.agent.model.KeyEvent =
    org.nortador.agent.model.KeyEvent(keyCode.name, keyAction.name)
