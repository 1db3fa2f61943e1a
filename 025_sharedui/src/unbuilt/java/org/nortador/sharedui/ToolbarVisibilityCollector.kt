/*
 * Turns each toolbar visibility flag into a solo avatar event that bundles the application's
 * action callbacks and battery use case, so the avatar view model can act on them.
 */
package org.nortador.sharedui

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent
import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent

/**
 * Forwards toolbar visibility changes to the AvatarViewModel and notifies the
 * recommendation view model when the toolbar opens.
 */
internal class ToolbarVisibilityCollector(
    private val app: SoloDesktopApplicationBase,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        app.avatarViewModel.onAvatarEvent(
            SoloAvatarEvent.ToolbarVisibilityChanged(
                value,
                app.loginFunction,
                app.installBrowserExtension,
                app.openAccessibilitySettings,
                app.reRequestMicrophonePermissions,
                app.openHelpFunction,
                app.batteryLevelUseCase,
            )
        )
        // This runs after the avatar event is handed off, and only when the toolbar opens; a false
        // value reaches the avatar view model alone.
        if (value) app.recommendationViewModel.onToolbarOpened()
    }
}
