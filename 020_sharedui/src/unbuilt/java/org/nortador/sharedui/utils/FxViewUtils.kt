/*
 * Turns JavaFX node focus and input events into a flow and into callbacks. getFocusFlow wraps the
 * focused property in a callbackFlow whose listener is removed when collection ends. onClick runs
 * one action for primary or middle mouse clicks and for Enter or Space key releases, each source
 * with its own throttle state. onEscapeClick runs an action when Escape is released.
 */
package org.nortador.sharedui.utils

import javafx.beans.value.ChangeListener
import javafx.event.EventHandler
import javafx.scene.Node
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyEvent
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

private val supportedKeys = listOf(KeyCode.ENTER, KeyCode.SPACE)

fun Node.getFocusFlow(): Flow<Boolean> = callbackFlow {
    val listener = ChangeListener<Boolean> { _, _, newValue ->
        trySend(newValue)
    }
    focusedProperty().addListener(listener)
    awaitClose { focusedProperty().removeListener(listener) }
}

fun Node.onClick(block: () -> Unit) {
    // 400000 ns is 0.4 ms; an event that comes sooner than this after the last accepted event of
    // the same kind is consumed without running the block.
    val throttleDelayInNanos = 400000L
    addEventHandler(MouseEvent.MOUSE_CLICKED, object : EventHandler<MouseEvent> {
        // This counter is separate from the key handler's, so a click and a key release do not
        // throttle each other.
        private var lastClickTime = 0L

        override fun handle(event: MouseEvent) {
            if (event.button == MouseButton.PRIMARY || event.button == MouseButton.MIDDLE) {
                val currentTime = System.nanoTime()
                if (currentTime - lastClickTime >= throttleDelayInNanos) {
                    block()
                    event.consume()
                    lastClickTime = currentTime
                } else  event.consume()
            }
        }
    })
    addEventHandler(KeyEvent.KEY_RELEASED, object : EventHandler<KeyEvent> {
        private var lastClickTime = 0L

        override fun handle(event: KeyEvent) {
            if (event.code in supportedKeys) {
                val currentTime = System.nanoTime()
                if (currentTime - lastClickTime >= throttleDelayInNanos) {
                    block()
                    event.consume()
                    lastClickTime = currentTime
                } else  event.consume()
            }
        }
    })
}

fun Node.onEscapeClick(block: () -> Unit) {
    addEventHandler(KeyEvent.KEY_RELEASED) {
        if (it.code == KeyCode.ESCAPE) {
            block()
            it.consume()
        }
    }
}
