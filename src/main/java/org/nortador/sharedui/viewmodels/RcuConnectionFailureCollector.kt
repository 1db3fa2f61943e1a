/*
 * Collects a boolean flow and, for each true value, sends the RCU connection failure event it was
 * built with to the avatar view model.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.flow.FlowCollector

import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent
import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent

private class RcuConnectionFailureCollector(
    private val viewModel: AvatarViewModelImpl,
    private val rcuConnectionFailureShow: SoloAvatarEvent.RCUConnectionFailure
) : FlowCollector<Boolean> {
    override suspend fun emit(findMyRemoteDriverRequiredStatus: Boolean) {
        // False values are dropped, and nothing here hides the event.
        if (findMyRemoteDriverRequiredStatus) {
            viewModel.onAvatarEvent(
                rcuConnectionFailureShow
            )
        }
    }
}
