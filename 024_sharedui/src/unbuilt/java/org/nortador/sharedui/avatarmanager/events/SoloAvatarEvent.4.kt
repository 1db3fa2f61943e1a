package org.nortador.sharedui.avatarmanager.events

import org.nortador.sharedui.avatarmanager.statedata.SoloAvatarStateData
import org.nortador.sharedui.avatarmanager.statedata.WebServerStatus

sealed interface SoloAvatarEvent : BaseAvatarEvent {
    /**
     * dismissAfter defaults to -1L, unlike the 8_000L battery default, and is passed unchanged to
     * manageSoloError.
     */
    data class UsbAccessAvailabilityHasChanged(
        val message: String,
        val isUsbAccessAvailable: Boolean,
        val dismissAfter: Long = -1L
    ) : SoloAvatarEvent {
        /**
         * Fixed for this event type, so every USB change passes the same id to manageSoloError.
         */
        override val requestId = USB_ACCESS_AVAILABILITY_REQUEST_ID

        override fun nextStateSolo(
            currentState: SoloAvatarStateData
        ): SoloAvatarStateData {
            // The flag is stored before manageSoloError runs, so the state keeps the new value
            // whether or not an error is reported.
            val state = currentState.copy(isUsbAccessAvailable = isUsbAccessAvailable)
            return manageSoloError(
                state,
                isError = (isUsbAccessAvailable == false),
                message = message,
                requestId = requestId,
                dismissAfter = dismissAfter
            )
        }

        companion object {
            const val USB_ACCESS_AVAILABILITY_REQUEST_ID = "USB_ACCESS_AVAILABILITY_REQUEST_ID"
        }
    }

    /**
     * [isBatteryLevelEnough] true if power access is ok, false if it is low
     */
    data class BatteryLowLevelHasChanged(
        val message: String,
        val isBatteryLevelEnough: Boolean,
        val dismissAfter: Long = 8_000L
    ) : SoloAvatarEvent {
        override val requestId = BATTERY_LOW_LEVEL_REQUEST_ID

        override fun nextStateSolo(
            currentState: SoloAvatarStateData
        ): SoloAvatarStateData {
            val state = currentState.copy(isBatteryLevelEnough = isBatteryLevelEnough)
            // An error is reported only when isBatteryLevelEnough is false.
            return manageSoloError(
                state,
                isError = (isBatteryLevelEnough == false),
                message = message,
                requestId = requestId,
                dismissAfter = dismissAfter
            )
        }

        companion object {
            const val BATTERY_LOW_LEVEL_REQUEST_ID = "BATTERY_LOW_LEVEL_REQUEST_ID"
        }
    }

    data class WebServerStartedHasChanged(
        val message: String,
        val webServerStatus: WebServerStatus,
        val dismissAfter: Long = -1L
    ) : SoloAvatarEvent {
        override val requestId = WEB_SERVER_STARTED_REQUEST_ID

        override fun nextStateSolo(
            currentState: SoloAvatarStateData
        ): SoloAvatarStateData {
            val state = currentState.copy(webServerStatus = webServerStatus)
            // Only statuses other than Started and NotStarted count as an error, so a server that
            // has simply not been started reports none.
            return manageSoloError(
                state,
                isError = (
                        webServerStatus != WebServerStatus.Started &&
                                webServerStatus != WebServerStatus.NotStarted
                        ),
                message = message,
                requestId = requestId,
                dismissAfter = dismissAfter
            )
        }

        companion object {
            const val WEB_SERVER_STARTED_REQUEST_ID = "WEB_SERVER_STARTED_REQUEST_ID"
        }
    }

}
