/*
 * Turns each toolbar visibility value into a ToolbarVisibilityChanged avatar event that carries
 * the application's action functions and use cases. It sends that event to the avatar view model,
 * and when the toolbar opens it also informs the recommendation view model.
 */
package org.nortador.sharedui

import kotlinx.coroutines.flow.FlowCollector

import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent

internal data class ToolbarVisibilityEventCollector(private val app: SoloDesktopApplicationBase) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // The application's properties are read again on each emit, so every event carries their
        // values at that moment.
        val evt = SoloAvatarEvent.ToolbarVisibilityChanged(
            value,
            app.loginFunction,
            app.installBrowserExtension,
            app.openAccessibilitySettings,
            app.reRequestMicrophonePermissions,
            app.openHelpFunction,
            app.batteryLevelUseCase,
            app.observeLoginStateUseCase,
            app.openProxyCredentialsConfigurationFunction
        )
        app.avatarViewModel.onAvatarEvent(evt)

        // Only opening calls onToolbarOpened, and only after the avatar event has been sent;
        // closing makes no recommendation call.
        if (value) {
            app.recommendationViewModel.onToolbarOpened()
        }
    }
}
