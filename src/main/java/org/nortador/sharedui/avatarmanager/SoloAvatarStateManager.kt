/*
 * Builds the solo-mode avatar state manager and the state it starts in: a hidden avatar, an empty
 * transcript and a hidden toolbar, with every other status field set to true, NoError or Started.
 * Dismissal changes nothing directly and instead sends ClearToHidden through onEvent.
 */
package org.nortador.sharedui.avatarmanager

import kotlinx.coroutines.CoroutineScope
import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent
import org.nortador.sharedui.avatarmanager.state.BaseAvatarState
import org.nortador.sharedui.avatarmanager.statedata.AvatarStateData
import org.nortador.sharedui.avatarmanager.statedata.BaseAvatarStateData
import org.nortador.sharedui.avatarmanager.statedata.SoloAvatarStateData
import org.nortador.sharedui.avatarmanager.statedata.WebServerStatus
import org.nortador.sharedui.avatarmanager.statedata.WifiConnectionErrorStatus

class SoloAvatarStateManager(scope: CoroutineScope) : BaseAvatarStateManager(scope, getInitialState()) {

    /**
     * Ignores the passed state and always sends ClearToHidden, so dismissal takes the same event
     * path as any other hide request.
     */
    override suspend fun onDismiss(state: AvatarStateData) {
        onEvent(BaseAvatarEvent.ClearToHidden)
    }

    companion object {
        /**
         * Lives in the companion because it is called in the superclass constructor argument,
         * before this instance exists; fields it omits, such as login, microphone and battery
         * flags, take the data class defaults.
         */
        private fun getInitialState(): SoloAvatarStateData {
            return SoloAvatarStateData(
                baseAvatarStateData = BaseAvatarStateData(
                    avatarState = BaseAvatarState.AvatarHidden,
                    nortadorTranscript = "",
                ),
                isToolbarVisible = false,
                isDongleConnected = true,
                isWifiConnectionErrorStatus = WifiConnectionErrorStatus.NoError,
                accessibilityPermissionsAreGranted = true,
                webServerStatus = WebServerStatus.Started,
                isUserSubscriptionValid = true,
                isUsbAccessAvailable = true,
            )
        }
    }

}
