package org.nortador.sharedui.avatarmanager.events

import org.nortador.sharedui.avatarmanager.statedata.ErrorNotificationItem
import org.nortador.sharedui.avatarmanager.statedata.ErrorNotificationOption
import org.nortador.sharedui.avatarmanager.statedata.IconType
import org.nortador.sharedui.avatarmanager.statedata.SoloAvatarStateData
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveRcuBatteryLevelUseCase
import org.nortador.sharedui.viewmodels.usecases.getEmail

sealed interface SoloAvatarEvent : BaseAvatarEvent {


    data class ToolbarVisibilityChanged(
        val isVisible: Boolean,
        var loginFunction: () -> Unit,
        var openGetBrowserExtensionFunction: () -> Unit,
        var openAccessibilitySettingsFunction: () -> Unit,
        var resetMicrophonePermissionsFunction: () -> Unit,
        var openHelpFunction: () -> Unit,
        val batteryLevelUseCase: ObserveRcuBatteryLevelUseCase,
        val observeLoginStateUseCase: ObserveLoginStateUseCase,
        val openProxyCredentialsConfigurationFunction: () -> Unit
    ) : SoloAvatarEvent {

        // Asks for microphone access when the dongle is connected but recording isn't allowed.
        private fun microphonePermissionsAreGrantedOrNull(
            state: SoloAvatarStateData,
            current: Long,
            openMicrophoneSettings: () -> Unit
        ): ErrorNotificationItem? {
            // Returns null when permission is already granted or the dongle is disconnected.
            return if (!state.microphonePermissionsAreGranted && state.isDongleConnected) {
                // The third value is current plus the hashCode of the fixed request-ID string,
                // which can be negative, so it may fall below current. The fourth is current +
                // 32030 (8000 + 24030); with current = 1000 it is 33030.
                ErrorNotificationItem(
                    Strings.MIC_PERMISSIONS_NOT_GRANTED_MESSAGE,
                    "MICROPHONE_PERMISSIONS_NOT_GRANTED_REQUEST_ID",
                    current + "MICROPHONE_PERMISSIONS_NOT_GRANTED_REQUEST_ID".hashCode(),
                    current + 8000L + 24030L,
                    listOf(ErrorNotificationOption(Strings.ALLOW, openMicrophoneSettings))
                )
            } else null
        }

        // Tells a logged-in user, by e-mail, that the subscription isn't valid.
        private fun userSubscriptionValid(
            state: SoloAvatarStateData,
            current: Long,
            observeLoginStateUseCase: ObserveLoginStateUseCase
        ): ErrorNotificationItem? {
            // Returns null for logged-out users even if the subscription is invalid.
            return if (!state.isUserSubscriptionValid && state.isUserLoggedIn) {
                // The e-mail comes from the login state's value at the time of the call. The
                // fourth value is current + 8040, and no options are passed.
                ErrorNotificationItem(
                    String.format(
                        Strings.USER_WITHOUT_VALID_SUBSCRIPTION,
                        getEmail(observeLoginStateUseCase.loginState.value)
                    ),
                    "USER_INVALID_SUBSCRIPTION_REQUEST_ID",
                    current + "USER_INVALID_SUBSCRIPTION_REQUEST_ID".hashCode(),
                    current + 8000L + 40L
                )
            } else null
        }

    }


    data class RCUFirmwareUpdateInProgress(
        val progress: Int = 0
    ) : SoloAvatarEvent {

        /**
         * This ID is fixed, so every RCUFirmwareUpdateInProgress instance shares it whatever its
         * progress.
         */
        override val requestId: String = "RCUFirmwareUpdateInProgressRequestId"

        /**
         * The cast throws ClassCastException if nextState returns anything other than
         * SoloAvatarStateData.
         */
        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData =
            BaseAvatarEvent.CloudNotificationReceived(
                Strings.FIRMWARE_UPDATE_PROCESSING_MESSAGE,
                requestId,
                -1L,
                IconType.WARNING,
                emptyList()
            ).nextState(currentState) as SoloAvatarStateData

    }

    data object RCUFirmwareUpdateFailed : SoloAvatarEvent {

        override val requestId: String = "RCUFirmwareUpdateFailedRequestId"

        /**
         * This delegates and casts the same way as the progress event, passing 10000L and a
         * failure icon.
         */
        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData =
            BaseAvatarEvent.CloudNotificationReceived(
                Strings.FIRMWARE_UPDATE_FAILED_MESSAGE,
                requestId,
                10000L,
                IconType.FAILURE,
                emptyList()
            ).nextState(currentState) as SoloAvatarStateData
    }


}
