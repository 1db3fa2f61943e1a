package org.nortador.desktopapp.coresdk.rcu

import kotlinx.coroutines.flow.SharedFlow

interface KeyEventProcessor {
    /**
     * Short presses after the restricted-key check, as they were routed.
     */
    val keyEventPropagator: SharedFlow<KeyEvent>

    fun start()
    fun stop()
    fun setRestrictedKeysAllowed(restrictedKeysAllowed: Boolean)
}
