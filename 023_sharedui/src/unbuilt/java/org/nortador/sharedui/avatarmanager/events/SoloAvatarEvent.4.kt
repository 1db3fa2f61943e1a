/*
 * Defines the solo-avatar events, each of which turns the current SoloAvatarStateData into the
 * next one. Each event first copies the value it reports into the state. It then passes that
 * updated state to manageSoloError, along with a computed error flag, its message, its requestId
 * and a dismissAfter value. Each event type has its own constant requestId, so repeated events of
 * one type share one id.
 */
package org.nortador.sharedui.avatarmanager.events

import org.nortador.sharedui.avatarmanager.statedata.ErrorNotificationOption
import org.nortador.sharedui.avatarmanager.statedata.SoloAvatarStateData
import org.nortador.sharedui.avatarmanager.statedata.WebServerStatus
import org.nortador.sharedui.res.Strings

sealed interface SoloAvatarEvent: BaseAvatarEvent {

    /**
     * dismissAfter defaults to -1 here, and the microphone event passes -1L explicitly.
     */
    data class WebServerStartedHasChanged(
        val message: String,
        val webServerStatus: WebServerStatus,
        val dismissAfter: Long = -1
    ) : SoloAvatarEvent {
        companion object {
            const val WEB_SERVER_STARTED_REQUEST_ID = "WEB_SERVER_STARTED_REQUEST_ID"
        }
        override val requestId = WEB_SERVER_STARTED_REQUEST_ID

        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            // The new status is stored before manageSoloError runs, so it is kept whatever the
            // error outcome is.
            val stateWithWebServerStatus = currentState.copy(
                webServerStatus = webServerStatus
            )
            // Any status other than Started or NotStarted counts as an error, so both of those
            // give isError false.
            return manageSoloError(
                currentState = stateWithWebServerStatus,
                isError = webServerStatus != WebServerStatus.Started && webServerStatus != WebServerStatus.NotStarted,
                message = message,
                requestId = requestId,
                dismissAfter = dismissAfter
            )
        }
    }

    /**
     * This is the only event here whose dismissAfter defaults to 10000 rather than -1.
     */
    data class UserSubscriptionStatusChanged(
        val message: String,
        val isUserSubscriptionValid: Boolean,
        val dismissAfter: Long = 10000
    ) : SoloAvatarEvent {
        companion object {
            const val USER_INVALID_SUBSCRIPTION_REQUEST_ID = "USER_INVALID_SUBSCRIPTION_REQUEST_ID"
        }

        override val requestId = USER_INVALID_SUBSCRIPTION_REQUEST_ID

        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            val stateWithStatus = currentState.copy(
                isUserSubscriptionValid = isUserSubscriptionValid
            )
            // When the user is not logged in, the flag is still stored, but manageSoloError is
            // skipped.
            if(!stateWithStatus.isUserLoggedIn) return stateWithStatus
            return manageSoloError(
                currentState = stateWithStatus,
                isError = !isUserSubscriptionValid,
                message = message,
                requestId = requestId,
                dismissAfter = dismissAfter
            )
        }
    }

    data class MicrophoneRecordPermissionsChanged(
        val message: String,
        val hasRecordPermissions: Boolean,
        val resetMicrophonePermissionsFunction: () -> Unit
    ): SoloAvatarEvent {
        companion object {
            const val MICROPHONE_PERMISSIONS_NOT_GRANTED_REQUEST_ID = "MICROPHONE_PERMISSIONS_NOT_GRANTED_REQUEST_ID"
        }


        override val requestId = MICROPHONE_PERMISSIONS_NOT_GRANTED_REQUEST_ID

        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            val stateWithStatus = currentState.copy(hasRecordPermissions = hasRecordPermissions)
            // A missing permission is an error only while a dongle is connected. The error offers
            // a single ALLOW option that calls resetMicrophonePermissionsFunction.
            return manageSoloError(
                currentState = stateWithStatus,
                isError = !hasRecordPermissions && stateWithStatus.isDongleConnected,
                message = message,
                requestId = requestId,
                dismissAfter = -1L,
                errorNotificationOptions = listOf(
                    ErrorNotificationOption(
                        text = Strings.ALLOW,
                        action = resetMicrophonePermissionsFunction
                    )
                )
            )
        }

    }

}
