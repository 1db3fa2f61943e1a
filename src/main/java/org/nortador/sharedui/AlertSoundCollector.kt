/*
 * Maps each emitted flag onto the owner's system sound manager: true mutes the alert sound and
 * false resets it.
 */
package org.nortador.sharedui

import kotlinx.coroutines.flow.FlowCollector

internal class AlertSoundCollector(private val owner: SoloDesktopApplicationBase) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            owner.systemSoundManager.muteAlertSound()
        } else {
            owner.systemSoundManager.resetAlertSound()
        }
    }
}
