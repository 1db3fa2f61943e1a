/*
 * Forwards every avatar event emitted by a flow to the owner's avatar view model, one call per
 * event.
 */
package org.nortador.sharedui

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent

internal class AvatarEventCollector(private val owner: SoloDesktopApplicationBase) : FlowCollector<BaseAvatarEvent> {
    override suspend fun emit(value: BaseAvatarEvent) {
        owner.avatarViewModel.onAvatarEvent(value)
    }
}
