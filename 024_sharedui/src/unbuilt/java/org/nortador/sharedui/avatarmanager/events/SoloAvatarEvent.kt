package org.nortador.sharedui.avatarmanager.events

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import org.nortador.sharedui.avatarmanager.state.BaseAvatarState
import org.nortador.sharedui.avatarmanager.statedata.AvatarStateData
import org.nortador.sharedui.avatarmanager.statedata.ErrorNotificationItem
import org.nortador.sharedui.avatarmanager.statedata.ErrorNotificationOption
import org.nortador.sharedui.avatarmanager.statedata.SoloAvatarStateData
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.viewmodels.usecases.UsageRecommendation

sealed interface SoloAvatarEvent: BaseAvatarEvent {
    companion object {
        const val DISMISS_AFTER_MS = 8000L
        const val WIFI_NOTIFICATION_DISMISS_AFTER_MS = 0L
        const val DONGLE_MISSING_NOTIFICATION_DISMISS_AFTER_MS = 10L
        const val BE_MISSING_NOTIFICATION_DISMISS_AFTER_MS = 20L
        const val ACCESSIBILITY_NOTIFICATION_DISMISS_AFTER_MS = 30L
        const val INVALID_SUBSCRIPTION_DISMISS_AFTER_MS = 40L
        /**
         * 8000 + 30 = 8030 ms.
         */
        const val LOG_IN_NOTIFICATION_DISMISS_AFTER_MS = DISMISS_AFTER_MS + 30
        /**
         * 8000 * 2 + 30 = 16030 ms.
         */
        const val MIC_NOT_DETECTED_DISMISS_AFTER_MS = DISMISS_AFTER_MS * 2 + 30
        /**
         * 8000 * 3 + 30 = 24030 ms.
         */
        const val MIC_PERMISSIONS_NOT_GRANTED_DISMISS_AFTER_MS = DISMISS_AFTER_MS * 3 + 30
    }

    override fun nextState(currentState: AvatarStateData): AvatarStateData {
        // Throws ClassCastException if the state is not SoloAvatarStateData.
        return nextStateSolo(currentState as SoloAvatarStateData)
    }

    fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
        return currentState
    }

    override fun produceState(currentState: AvatarStateData): Flow<AvatarStateData> {
        return produceStateSolo(currentState as SoloAvatarStateData)
    }

    fun produceStateSolo(currentState: SoloAvatarStateData): Flow<SoloAvatarStateData> {
        // By default the flow emits exactly one state, the result of nextStateSolo.
        return flow { emit(nextStateSolo(currentState)) }
    }

    fun manageSoloError(
        currentState: SoloAvatarStateData,
        isError: Boolean,
        message: String,
        requestId: String,
        dismissAfter: Long = 10000L,
        errorNotificationOptions: List<ErrorNotificationOption> = emptyList()
    ): SoloAvatarStateData {
        // A true isError raises a cloud error; false clears any error with this requestId.
        return if (isError) {
            BaseAvatarEvent.CloudErrorResponseReceived(
                message = message,
                requestId = requestId,
                dismissAfter = dismissAfter,
                errorNotificationOptions = errorNotificationOptions
            )
        } else {
            BaseAvatarEvent.ClearErrorRequestReceived(requestId)
        }.nextState(currentState) as SoloAvatarStateData
    }

    /**
     * Returns null when the microphone is connected. With current = 1000, dismissAt = 1000 + 8000
     * + 16030 = 25030, so the delay is added on top of DISMISS_AFTER_MS.
     */
    fun microphoneIsNotDetectedOrNull(state: SoloAvatarStateData, current: Long, openHelpFunction: () -> Unit): ErrorNotificationItem? {
        return if (!state.microphoneIsConnected) {
            ErrorNotificationItem(
                message = Strings.MIC_NOT_DETECTED,
                requestId = "MICROPHONE_NOT_CONNECTED_REQUEST_ID",
                notificationId = current + "MICROPHONE_NOT_CONNECTED_REQUEST_ID".hashCode(),
                dismissAt = current + DISMISS_AFTER_MS + MIC_NOT_DETECTED_DISMISS_AFTER_MS,
                errorNotificationOptions = listOf(
                    ErrorNotificationOption(
                        optionText = Strings.GET_HELP,
                        onClickAction = openHelpFunction
                    )
                )
            )
        } else null
    }

    data class SoloUsageRecommendationReceived(val usageRecommendation: UsageRecommendation, val onClickAction: (() -> Unit)? = null, val dismissAfter: Long = 10000L): SoloAvatarEvent {
        override val requestId: String = ""

        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            // The recommendation is dropped when the toolbar is hidden.
            if (!currentState.isToolbarVisible)
                return currentState
            // A recommendation is shown only from the hidden or idle state; any other state is
            // returned unchanged.
            if(!(currentState.baseAvatarStateData.avatarState == BaseAvatarState.AvatarHidden || currentState.baseAvatarStateData.avatarState == BaseAvatarState.AvatarIdle))
                return currentState

            return currentState.copy(baseAvatarStateData = currentState.baseAvatarStateData.copy(
                avatarState = BaseAvatarState.AvatarRecommendation,
                recommendation = usageRecommendation.recommendationText,
                dismissAfter = dismissAfter,
                onClickAction = onClickAction
            ))
        }
    }

    data class DongleConnectionStatusChanged(val message: String, val isConnected: Boolean, val dismissAfter: Long = 10000L) : SoloAvatarEvent {
        override val requestId = DONGLE_ERROR_REQUEST_ID

        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            // The dongle flag is stored before the error step, so it is set whether the error is
            // raised or cleared. A disconnect raises an error under DONGLE_ERROR_REQUEST_ID; a
            // reconnect clears the error with that same id.
            return manageSoloError(currentState.copy(dongleIsConnected = isConnected), !isConnected, message, requestId, dismissAfter)
        }

        companion object {
            const val DONGLE_ERROR_REQUEST_ID = "DONGLE_ERROR_REQUEST_ID"
        }
    }

}
