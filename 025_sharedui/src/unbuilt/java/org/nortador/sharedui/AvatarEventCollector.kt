/*
 * Acts as a flow sink that hands every collected event, unchanged and unfiltered, to the
 * application's avatar view model.
 */
package org.nortador.sharedui

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent

/**
 * Forwards avatar events to the AvatarViewModel.
 */
internal class AvatarEventCollector(
    private val app: SoloDesktopApplicationBase,
) : FlowCollector<BaseAvatarEvent> {
    override suspend fun emit(value: BaseAvatarEvent) {
        app.avatarViewModel.onAvatarEvent(value)
    }
}
