/*
 * Hands each collected sticky notification view state to the application's solo container; being
 * internal, it can be created anywhere in the module.
 */
package org.nortador.sharedui

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.viewmodels.StickyNotificationViewState

internal class StickyNotificationCollector(private val application: SoloDesktopApplicationBase) :
    FlowCollector<StickyNotificationViewState> {
    override suspend fun emit(state: StickyNotificationViewState) {
        application.soloContainer.setStickyNotificationState(state)
    }
}
