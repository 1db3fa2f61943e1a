/*
 * Defines the solo-only avatar events, each mapping a SoloAvatarStateData to the next one. Most
 * events do not build state themselves: the update-result events build a
 * BaseAvatarEvent.CloudNotificationReceived and cast its result back to the solo type, the
 * update-available and remote-connection events call manageSoloError, and the tray click uses
 * BaseAvatarEvent.ClearToHidden. Each event passes its own requestId along with the notification
 * or error it raises.
 */
package org.nortador.sharedui.avatarmanager.events

import org.jetbrains.annotations.VisibleForTesting
import org.nortador.sharedui.avatarmanager.state.BaseAvatarState
import org.nortador.sharedui.avatarmanager.statedata.ErrorNotificationOption
import org.nortador.sharedui.avatarmanager.statedata.IconType
import org.nortador.sharedui.avatarmanager.statedata.SoloAvatarStateData
import org.nortador.sharedui.res.Strings

/**
 * Sealed, so the implementations are fixed at compile time and a when over SoloAvatarEvent can be
 * exhaustive.
 */
sealed interface SoloAvatarEvent : BaseAvatarEvent {

    /**
     * Like the other update-result objects, this relies on CloudNotificationReceived.nextState
     * returning a SoloAvatarStateData when given one; any other subtype would make the as cast
     * throw ClassCastException.
     */
    data object RCUFirmwareUpdateFailed : SoloAvatarEvent {
        override val requestId = "RCUFirmwareUpdateFailedRequestId"

        override fun nextStateSolo(
            currentState: SoloAvatarStateData,
        ): SoloAvatarStateData =
            BaseAvatarEvent.CloudNotificationReceived(
                message = Strings.FIRMWARE_UPDATE_FAILED_MESSAGE,
                requestId = requestId,
                notificationTimeoutMS = 10000,
                iconType = IconType.FAILURE,
                emptyList(),
            ).nextState(currentState) as SoloAvatarStateData
    }

    /**
     * Same path as RCUFirmwareUpdateFailed, differing only in message and a SUCCESS icon; both use
     * a 10000 ms timeout.
     */
    data object RCUFirmwareUpdateSuccess : SoloAvatarEvent {
        override val requestId = "RCUFirmwareUpdateSuccessRequestId"

        override fun nextStateSolo(
            currentState: SoloAvatarStateData,
        ): SoloAvatarStateData =
            BaseAvatarEvent.CloudNotificationReceived(
                message = Strings.FIRMWARE_UPDATE_SUCCESSFUL_MESSAGE,
                requestId = requestId,
                notificationTimeoutMS = 10000,
                iconType = IconType.SUCCESS,
                emptyList(),
            ).nextState(currentState) as SoloAvatarStateData
    }

    data object SoftwareUpdateSuccess : SoloAvatarEvent {
        override val requestId = "SoftwareUpdateSuccessRequestId"

        override fun nextStateSolo(
            currentState: SoloAvatarStateData,
        ): SoloAvatarStateData =
            BaseAvatarEvent.CloudNotificationReceived(
                message = Strings.SOFTWARE_UPDATE_SUCCESSFUL_MESSAGE,
                requestId = requestId,
                notificationTimeoutMS = 10000,
                iconType = IconType.SUCCESS,
                emptyList(),
            ).nextState(currentState) as SoloAvatarStateData
    }

    /**
     * Goes through manageSoloError with isError always true, so every instance raises the error,
     * and passes dismissAfter as -1L instead of the 15000 used by RCUConnectionFailure.
     */
    data object SoftwareUpdateAvailable : SoloAvatarEvent {
        override val requestId = "SOFTWARE_UPDATE_AVAILABLE_REQUEST_ID"

        override fun nextStateSolo(
            currentState: SoloAvatarStateData,
        ): SoloAvatarStateData = manageSoloError(
            currentState = currentState,
            isError = true,
            message = Strings.SOFTWARE_UPDATE_AVAILABLE_MESSAGE,
            requestId = requestId,
            dismissAfter = -1L,
            errorNotificationOptions = emptyList(),
        )
    }

    data object TrayIconClicked : SoloAvatarEvent {
        override val requestId = ""

        // Hides the avatar if it is currently showing a response or suggestion.
        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData =
            when (currentState.baseAvatarStateData.avatarState) {
                // Only these six states are cleared. Any other state, including an already hidden
                // one, returns currentState itself unchanged.
                BaseAvatarState.AvatarCloudResponse,
                BaseAvatarState.AvatarCloudResponseDisambiguation,
                BaseAvatarState.AvatarContextualSuggestion,
                BaseAvatarState.AvatarContextualSuggestionDisambiguation,
                BaseAvatarState.AvatarLocalDisambiguation,
                BaseAvatarState.AvatarErrorResponse -> BaseAvatarEvent.ClearToHidden.nextState(
                    currentState,
                ) as SoloAvatarStateData

                else -> currentState
            }
    }

    /**
     * show becomes isError, so one event class both raises and withdraws the same error under a
     * single requestId. onInstallClicked defaults to a no-op and is attached to the single option
     * button.
     */
    class RCUConnectionFailure(
        @field:VisibleForTesting
        val show: Boolean,
        private val onInstallClicked: () -> Unit = {},
    ) : SoloAvatarEvent {
        // Read from the companion constant so other code can refer to this requestId without
        // creating an instance.
        override val requestId = RCU_CONNECTION_FAILURE_REQUEST_ID

        override fun nextStateSolo(
            currentState: SoloAvatarStateData,
        ): SoloAvatarStateData = manageSoloError(
            currentState = currentState,
            isError = show,
            message = Strings.RCU_INSTALL_FIND_MY_REMOTE_MESSAGE,
            requestId = requestId,
            errorNotificationOptions = listOf(
                ErrorNotificationOption(
                    text = Strings.RCU_INSTALL_FIND_MY_REMOTE_ACTION,
                    action = onInstallClicked,
                ),
            ),
            dismissAfter = 15000,
        )

        companion object {
            const val RCU_CONNECTION_FAILURE_REQUEST_ID = "RCU_CONNECTION_FAILURE_REQUEST_ID"
        }
    }
}
