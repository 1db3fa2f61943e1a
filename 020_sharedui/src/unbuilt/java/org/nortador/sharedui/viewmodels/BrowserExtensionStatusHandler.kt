/*
 * Handles each browser-extension connection value by storing it in the view model's error state
 * and sending an avatar event. The event carries a fixed message and an action that opens the
 * extension page. The shared isFirst flag decides whether the first disconnected value is held
 * back.
 */
package org.nortador.sharedui.viewmodels

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent

internal class BrowserExtensionStatusHandler(
    private val isFirst: Ref.BooleanRef,
    private val viewModel: StatusViewModelImpl
) {
    suspend fun invoke(
        isBrowserExtensionConnected: Boolean
    ) {
        // Give the extension time to connect before reporting the first disconnected state
        if (!isBrowserExtensionConnected && isFirst.element) {
            // The flag is cleared before suspending, so only one disconnected value is delayed. If
            // the first value is connected, the flag stays set.
            isFirst.element = false
            // Suspends for 5500 milliseconds before the state update and the event.
            delay(5500)
        }
        val text = "Nortador Chrome Extension needed for browser control."
        viewModel._errorState.update {
            it.copy(
                isBrowserExtensionConnected = isBrowserExtensionConnected
            )
        }

        //hook to avatar manager
        val browserExtensionConnectionChange =
            SoloAvatarEvent.BrowserExtensionConnectionChanged(
                errorMessage = text,
                isBrowserExtensionConnected = isBrowserExtensionConnected,
                action = viewModel.openGetBrowserExtensionPage::invoke
            )
        viewModel.emitAvatarEvent(browserExtensionConnectionChange)
    }
}
