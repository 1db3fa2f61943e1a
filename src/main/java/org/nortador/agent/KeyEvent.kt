package org.nortador.agent

import org.nortador.agent.model.KeyEvent as ModelKeyEvent

interface KeyEvent {
    val keyCode: String
    val keyAction: String
}

enum class KeyEventAction { Down, Up }

fun ModelKeyEvent.toKeyEvent(): KeyEvent = KeyEventImpl(keyCode, keyAction)
