package org.nortador.sharedui.avatarmanager

/**
 * Clock of the avatar state machine, in ms.
 */
object AvatarTimeProvider {
    val currentTimeInMs: Long
        get() = System.currentTimeMillis()
}
