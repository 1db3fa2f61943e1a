/*
 * Adapts JavaFX node focus and input events to coroutine flows and callbacks, and runs UI work
 * with retries on the main dispatcher. Mouse clicks and Enter/Space key releases trigger the same
 * block, each throttled on its own. The retry runner loops inside a coroutine and waits between
 * failed attempts for as long as the supplied handler accepts each error.
 */
package org.nortador.sharedui.utils

import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue
import javafx.event.EventHandler
import javafx.scene.Node
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyEvent
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch

/**
 * Emits only later focus changes, not the current state, and the listener is removed once
 * collection ends.
 */
fun Node.getFocusFlow(): Flow<Boolean> {
    return callbackFlow {
        val listener: ChangeListener<Boolean?> = ChangeListener<Boolean?> { obs: ObservableValue<out Boolean?>?, wasFocused: Boolean?, isFocused: Boolean? ->
            trySend(isFocused!!)
        }

        this@getFocusFlow.focusedProperty().addListener(listener)

        awaitClose {
            this@getFocusFlow.focusedProperty().removeListener(listener)
        }
    }
}

private val supportedKeys = listOf(KeyCode.ENTER, KeyCode.SPACE)

/**
 * Mouse and keyboard handlers keep separate last-fire times, so a click and a key press close
 * together both fire. Inside the 400 ms window input is consumed without calling block: a click at
 * 0 ms fires, one at 150 ms is swallowed, and one at 450 ms fires.
 */
fun Node.onClick(block: () -> Unit) {
    val throttleDelayInMs: Long = 400
    // 400 ms becomes 400,000,000 ns, the unit of System.nanoTime differences.
    val throttleDelayInNanos = throttleDelayInMs * 1000000L
    addEventHandler(MouseEvent.MOUSE_CLICKED, object : EventHandler<MouseEvent> {
        private var lastClickTime = 0L
        override fun handle(event: MouseEvent) {
            // Other buttons are neither handled nor consumed.
            if (event.button == MouseButton.PRIMARY || event.button == MouseButton.MIDDLE) {
                val clickTime = System.nanoTime()

                if (clickTime - lastClickTime >= throttleDelayInNanos) {
                    block()
                    event.consume()
                    lastClickTime = clickTime
                } else {
                    event.consume()
                }
            }
        }
    })
    addEventHandler(KeyEvent.KEY_RELEASED, object : EventHandler<KeyEvent> {
        private var lastClickTime = 0L
        override fun handle(event: KeyEvent) {
            if (event.code in supportedKeys) {
                val clickTime = System.nanoTime()

                if (clickTime - lastClickTime >= throttleDelayInNanos) {
                    block()
                    event.consume()
                    lastClickTime = clickTime
                } else {
                    event.consume()
                }
            }
        }
    })
}

fun Node.onEscapeClick(block: () -> Unit) {
    addEventHandler(KeyEvent.KEY_RELEASED) { event ->
        if (event.code == KeyCode.ESCAPE) {
            block()
            event.consume()
        }
    }
}

fun runUiRetrying(
    retries: Int,
    delay: Long,
    exceptionHandler: (Throwable) -> Boolean,
    block: () -> Unit
) {
    // With the immediate dispatcher, the first attempt runs inline when the caller is already on
    // the main thread.
    CoroutineScope(Dispatchers.Main.immediate).launch {
        // With retries = 2 the block runs at most three times: pendingAttempts drops to 1, then 0,
        // then -1, which ends the loop.
        var pendingAttempts = retries
        var retry = false
        while (true) {
            if (retry) {
                pendingAttempts--
                if (pendingAttempts < 0) {
                    break
                }
                retry = false
            }
            try {
                block()
                break
            } catch (ex: Throwable) {
                println("*** RETRY")
                // A handler that returns false stops retrying and propagates the error out of the
                // coroutine.
                if (!exceptionHandler(ex)) {
                    throw ex // rethrow
                }
            }
            delay(delay)
            retry = true
        }
    }
}

/**
 * Each wrapper has the same JVM signature as its extension, so the distinct JvmName avoids a
 * clash.
 */
@JvmName("onNodeClick")
fun onClick(node: Node, block: () -> Unit) = node.onClick(block)

@JvmName("onNodeEscapeClick")
fun onEscapeClick(node: Node, block: () -> Unit) = node.onEscapeClick(block)

@JvmName("nodeFocusFlow")
fun getFocusFlow(node: Node): Flow<Boolean> = node.getFocusFlow()
