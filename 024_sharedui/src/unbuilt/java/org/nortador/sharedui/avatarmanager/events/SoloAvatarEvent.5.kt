/*
 * Defines solo avatar events that turn a current state into the next one; the toolbar visibility
 * event leaves a generic state untouched and, for solo state, refreshes the microphone error item
 * before passing the state to manageSoloError.
 */
package org.nortador.sharedui.avatarmanager.events

import kotlinx.coroutines.flow.Flow
import org.nortador.sharedui.avatarmanager.statedata.AvatarStateData
import org.nortador.sharedui.avatarmanager.statedata.ErrorNotificationItem
import org.nortador.sharedui.avatarmanager.statedata.ErrorNotificationOption
import org.nortador.sharedui.avatarmanager.statedata.SoloAvatarStateData
import org.nortador.sharedui.res.Strings

// Solo avatar events: each nested event class turns into the next solo state and its error notifications.
sealed interface SoloAvatarEvent: BaseAvatarEvent {
    /**
     * Holds the callbacks a notification could use; of these, only openHelpFunction is passed on
     * here.
     */
    class ToolbarVisibilityChanged(
        private val isVisible: Boolean,
        private var loginFunction: () -> Unit,
        private var openGetBrowserExtensionFunction: () -> Unit,
        private var openAccessibilitySettingsFunction: () -> Unit,
        private var resetMicrophonePermissionsFunction: () -> Unit,
        private var openHelpFunction: () -> Unit
    ): SoloAvatarEvent {
        /**
         * Both branches return the same object, so any state passes through unchanged whatever its
         * type.
         */
        override fun nextState(currentState: AvatarStateData): AvatarStateData {
            return if(currentState is SoloAvatarStateData) {
                currentState
            }else{
                currentState
            }
        }

        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            // The microphone check runs first, so manageSoloError gets a state that already holds
            // any new microphone error, with isError false, empty message and requestId, and zero
            // dismissAfter.
            return manageSoloError(
                currentState = microphoneIsNotDetectedOrNull(
                        state = currentState,
                        current = System.currentTimeMillis(),
                        openHelpFunction = openHelpFunction
                    )?.let {
                        // A null result keeps the state as is; otherwise only microphoneErrorItem
                        // changes, in a copy.
                        currentState.copy(
                            microphoneErrorItem = it
                        )
                    } ?: currentState,
                isError = false,
                message = "",
                requestId = "",
                dismissAfter = 0
            )
        }
    }
}
