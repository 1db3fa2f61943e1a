package org.nortador.desktopapp.coresdk.rcu

/**
 * Drops presses of a key that follow the previous one too closely.
 */
interface KeyEventDampener {
    suspend fun allow(code: KeyCode): Boolean
}
