/*
 * Serves as the last collector of an avatar event flow, passing each emitted event as is to the
 * avatar view model.
 */
package org.nortador.sharedui

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent

/**
 * Forwards avatar events to the AvatarViewModel.
 */
internal class AvatarEventForwarder(
    private val app: SoloDesktopApplicationBase,
) : FlowCollector<BaseAvatarEvent> {
    override suspend fun emit(value: BaseAvatarEvent) {
        app.avatarViewModel.onAvatarEvent(value)
    }
}
