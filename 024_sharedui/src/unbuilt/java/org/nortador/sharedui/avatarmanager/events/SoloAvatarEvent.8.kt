package org.nortador.sharedui.avatarmanager.events

import org.jetbrains.annotations.VisibleForTesting
import org.nortador.sharedui.avatarmanager.state.BaseAvatarState
import org.nortador.sharedui.avatarmanager.statedata.ErrorNotificationOption
import org.nortador.sharedui.avatarmanager.statedata.IconType
import org.nortador.sharedui.avatarmanager.statedata.SoloAvatarStateData
import org.nortador.sharedui.res.Strings

/**
 * Sealed, so every solo event is declared in this package and module, and a when over
 * SoloAvatarEvent can be exhaustive without an else branch.
 */
sealed interface SoloAvatarEvent: BaseAvatarEvent {
    fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData

    data object RCUFirmwareUpdateSuccess: SoloAvatarEvent {
        /**
         * A fixed id, so every success notification of this kind carries the same requestId.
         */
        override val requestId: String = "RCUFirmwareUpdateSuccessRequestId"

        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            // Reuses the shared cloud-notification transition and casts its result back; the cast
            // throws if that transition returns any type other than SoloAvatarStateData.
            return BaseAvatarEvent.CloudNotificationReceived(
                Strings.FIRMWARE_UPDATE_SUCCESSFUL_MESSAGE,
                requestId,
                10000,
                IconType.SUCCESS,
                emptyList(),
            ).nextState(currentState) as SoloAvatarStateData
        }
    }

    data object SoftwareUpdateSuccess: SoloAvatarEvent {
        override val requestId: String = "SoftwareUpdateSuccessRequestId"

        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            return BaseAvatarEvent.CloudNotificationReceived(
                Strings.SOFTWARE_UPDATE_SUCCESSFUL_MESSAGE,
                requestId,
                10000,
                IconType.SUCCESS,
                emptyList(),
            ).nextState(currentState) as SoloAvatarStateData
        }
    }

    data object SoftwareUpdateAvailable: SoloAvatarEvent {
        override val requestId: String = "SOFTWARE_UPDATE_AVAILABLE_REQUEST_ID"

        // A dismissAfter of -1 keeps the notification until it is removed
        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData =
            manageSoloError(
                currentState = currentState,
                isError = true,
                message = Strings.SOFTWARE_UPDATE_AVAILABLE_MESSAGE,
                requestId = requestId,
                dismissAfter = -1,
                errorNotificationOptions = emptyList(),
            )
    }

    /**
     * onInstallClicked defaults to a no-op, so the action button still appears but does nothing
     * when no handler is given.
     */
    class RCUConnectionFailure(@VisibleForTesting val show: Boolean, private val onInstallClicked: () -> Unit = {}) : SoloAvatarEvent {
        override val requestId: String = RCU_CONNECTION_FAILURE_REQUEST_ID

        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            return manageSoloError(
                currentState = currentState,
                isError = show,
                message = Strings.RCU_INSTALL_FIND_MY_REMOTE_MESSAGE,
                requestId = requestId,
                dismissAfter = 15000,
                errorNotificationOptions = listOf(
                    ErrorNotificationOption(
                        Strings.RCU_INSTALL_FIND_MY_REMOTE_ACTION,
                        onInstallClicked
                    )
                ),
            )
        }

        companion object {
            /**
             * Kept in the companion so the id can be read without building an event.
             */
            const val RCU_CONNECTION_FAILURE_REQUEST_ID = "RCU_CONNECTION_FAILURE_REQUEST_ID"
        }
    }

    data object TrayIconClicked: SoloAvatarEvent {
        override val requestId: String = ""

        // A tray click hides the avatar only while a response or suggestion is on screen
        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData = when(currentState.baseAvatarStateData.avatarState) {
            BaseAvatarState.AvatarCloudResponse,
            BaseAvatarState.AvatarCloudResponseDisambiguation,
            BaseAvatarState.AvatarContextualSuggestion,
            BaseAvatarState.AvatarContextualSuggestionDisambiguation,
            BaseAvatarState.AvatarLocalDisambiguation,
            BaseAvatarState.AvatarErrorResponse,
             -> {
                // The cast throws ClassCastException if ClearToHidden.nextState returns any type
                // other than SoloAvatarStateData for this input.
                BaseAvatarEvent.ClearToHidden.nextState(currentState) as SoloAvatarStateData
            }

            else -> currentState
        }
    }

}
