/*
 * Serializable map from each KeyCode to its ShortcutAction, one per key.
 */
package org.nortador.desktopapp.storage

import kotlinx.serialization.Serializable
import org.nortador.desktopapp.coresdk.rcu.KeyCode

@Serializable
data class ShortcutData(
    val actions: Map<KeyCode, ShortcutAction>
)
