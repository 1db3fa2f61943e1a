package org.nortador.desktopapp.coresdk.rcu

/**
 * Entry point for key events read from a device or the keyboard hook.
 */
interface KeyEventDispatcher {
    suspend fun dispatch(event: KeyEvent)
}
