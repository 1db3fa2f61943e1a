package org.nortador.sharedui.avatarmanager.events

import kotlinx.coroutines.flow.Flow
import org.nortador.sharedui.avatarmanager.statedata.AvatarStateData
import org.nortador.sharedui.avatarmanager.statedata.ErrorNotificationItem
import org.nortador.sharedui.avatarmanager.statedata.ErrorNotificationOption
import org.nortador.sharedui.avatarmanager.statedata.SoloAvatarStateData
import org.nortador.sharedui.res.Strings

// Solo avatar events: each nested event class turns into the next solo state and its error notifications.
sealed interface SoloAvatarEvent: BaseAvatarEvent {

    data class MicrophoneRecordPermissionsChanged(
        val message: String,
        val hasRecordPermissions: Boolean,
        val resetMicrophonePermissionsFunction: () -> Unit
    ): SoloAvatarEvent {
        override val requestId = MICROPHONE_PERMISSIONS_NOT_GRANTED_REQUEST_ID

        /**
         * Stores the permission flag first, so the error handling works on the updated state and
         * offers an Allow option that resets microphone permissions.
         */
        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            val state = currentState
                .copy(
                    hasRecordPermissions = hasRecordPermissions
                )
            return manageSoloError(
                    currentState = state,
                    isError = !hasRecordPermissions && state.isDongleConnected(),
                    message = message,
                    requestId = requestId,
                    dismissAfter = -1,
                    errorNotificationOptions = listOf(
                        ErrorNotificationOption(
                            option = Strings.ALLOW,
                            optionFunction = resetMicrophonePermissionsFunction
                        )
                    )
                )
        }

        companion object {
            const val MICROPHONE_PERMISSIONS_NOT_GRANTED_REQUEST_ID = "MICROPHONE_PERMISSIONS_NOT_GRANTED_REQUEST_ID"
        }
    }

    data class MicrophoneConnectivityStatusChanged(
        val message: String,
        val microphoneIsConnected: Boolean,
        val dismissAfter: Long = 10000,
        val getHelpFunction: () -> Unit
    ): SoloAvatarEvent {
        override val requestId = MICROPHONE_NOT_CONNECTED_REQUEST_ID

        /**
         * The error is flagged whenever the microphone is disconnected, with a Get Help option. It
         * dismisses after the event's dismissAfter, which defaults to 10000.
         */
        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            return manageSoloError(
                    currentState = currentState
                        .copy(
                            microphoneIsConnected = microphoneIsConnected
                        ),
                    isError = !microphoneIsConnected,
                    message = message,
                    requestId = requestId,
                    dismissAfter = dismissAfter,
                    errorNotificationOptions = listOf(
                        ErrorNotificationOption(
                            option = Strings.GET_HELP,
                            optionFunction = getHelpFunction
                        )
                    )
                )
        }

        companion object {
            const val MICROPHONE_NOT_CONNECTED_REQUEST_ID = "MICROPHONE_NOT_CONNECTED_REQUEST_ID"
        }
    }

    data class UserSubscriptionStatusChanged(
        val message: String,
        val isUserSubscriptionValid: Boolean,
        val dismissAfter: Long = 10000,
    ): SoloAvatarEvent {
        override val requestId: String = USER_INVALID_SUBSCRIPTION_REQUEST_ID

        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            return currentState.copy(
                isUserSubscriptionValid = isUserSubscriptionValid
            ).let {
                // When no user is logged in, the new subscription flag is still stored, but the
                // error handling is skipped entirely.
                if(!it.isUserLoggedIn()) return@nextStateSolo it

                manageSoloError(
                    currentState = it,
                    isError = !isUserSubscriptionValid,
                    message = message,
                    requestId = requestId,
                    dismissAfter = dismissAfter
                )
            }
        }

        companion object {
            const val USER_INVALID_SUBSCRIPTION_REQUEST_ID = "USER_INVALID_SUBSCRIPTION_REQUEST_ID"
        }
    }

    class ToolbarVisibilityChanged(
        private val isVisible: Boolean,
        private var loginFunction: () -> Unit,
        private var openGetBrowserExtensionFunction: () -> Unit,
        private var openAccessibilitySettingsFunction: () -> Unit,
        private var resetMicrophonePermissionsFunction: () -> Unit,
        private var openHelpFunction: () -> Unit
    ): SoloAvatarEvent {
        /**
         * Both branches return the given state as is.
         */
        override fun nextState(currentState: AvatarStateData): AvatarStateData {
            return if(currentState is SoloAvatarStateData) {
                currentState
            }else{
                currentState
            }
        }

        /**
         * Only the microphone error item is refreshed here, checked against the current clock
         * time. If the check returns null, the state passes through unchanged. The error arguments
         * are always false or empty, so this event carries no message or requestId of its own.
         */
        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            return manageSoloError(
                currentState = microphoneIsNotDetectedOrNull(
                        state = currentState,
                        current = System.currentTimeMillis(),
                        openHelpFunction = openHelpFunction
                    )?.let {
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
