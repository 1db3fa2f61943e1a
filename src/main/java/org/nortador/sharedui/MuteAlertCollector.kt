/*
 * Applies each emitted mute flag to the system sound manager.
 */
package org.nortador.sharedui

import kotlinx.coroutines.flow.FlowCollector

class MuteAlertCollector<T>(
  private val base: SoloDesktopApplicationBase
) : FlowCollector<Boolean> {
  override suspend fun emit(value: Boolean) {
    // True mutes the alert sound; false resets it.
    if (value) base.systemSoundManager.muteAlertSound()
    else base.systemSoundManager.resetAlertSound()
  }
}
