package org.nortador.desktopapp.coresdk.rcu.impl

import org.nortador.agent.KeyEventAction

/**
 * Tells a long press from a short one. A held key repeats its Down events (the remote every
 * 200 ms, the keyboard at its repeat rate); the first Down that comes [longPressMillis] or more
 * after the first one is the long press, reported once. The Up that ends a long press is then
 * ignored.
 */
class LongPressService(
    private val longPressMillis: Long = LONG_PRESS_MILLIS,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    private var firstDownAt: Long? = null
    private var longPressFired = false

    @Synchronized
    fun shouldProcessLongPress(keyAction: KeyEventAction): Boolean {
        if (keyAction != KeyEventAction.Down) return false
        val now = clock()
        val since = firstDownAt ?: now.also { firstDownAt = it }
        if (longPressFired || now - since < longPressMillis) return false
        longPressFired = true
        return true
    }

    @Synchronized
    fun shouldIgnoreButtonRelease(): Boolean = longPressFired.also {
        firstDownAt = null
        longPressFired = false
    }

    companion object {
        const val LONG_PRESS_MILLIS = 1000L
    }
}
