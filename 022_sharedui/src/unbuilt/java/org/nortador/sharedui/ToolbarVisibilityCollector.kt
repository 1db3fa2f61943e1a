/*
 * Reacts to toolbar visibility changes by sending the avatar view model a ToolbarVisibilityChanged
 * event that carries the flag and the application's action callbacks.
 */
package org.nortador.sharedui

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent

private class ToolbarVisibilityCollector(private val application: SoloDesktopApplicationBase) :
    FlowCollector<Boolean> {
    override suspend fun emit(visible: Boolean) {
        application.avatarViewModel.onAvatarEvent(
            SoloAvatarEvent.ToolbarVisibilityChanged(
                visible,
                application.loginFunction,
                application.installBrowserExtension,
                application.openAccessibilitySettings,
                application.reRequestMicrophonePermissions,
                application.openHelpFunction,
                application.batteryLevelUseCase,
            )
        )
        // Only an opening reaches the recommendation view model; a hide still produces the avatar
        // event above but nothing further.
        if (visible) {
            application.recommendationViewModel.onToolbarOpened()
        }
    }
}
