package org.nortador.desktopapp.coresdk.rcu

import org.nortador.agent.KeyEventAction

/**
 * Maps a native key stroke (a jnativehook virtual key code) to a remote key event. Strokes that
 * belong to no remote key map to [KeyCode.UNDEFINED].
 */
interface KeyStrokeToKeyCodeMapper {
    fun map(keyStroke: Int, keyAction: KeyEventAction): KeyEvent
}
