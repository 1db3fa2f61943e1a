/*
 * Defines the solo-mode avatar events, which narrow the shared event contract to
 * SoloAvatarStateData by casting the incoming state and delegating to solo-specific methods. By
 * default an event leaves the state unchanged, and produceState emits that single result as a
 * flow. Subtypes override nextStateSolo, and error handling is routed through manageSoloError,
 * which reuses the base cloud-error and clear-error events keyed by a request id. A helper also
 * builds a microphone-missing notification whose expiry is computed from a caller-supplied current
 * time.
 */
package org.nortador.sharedui.avatarmanager.events

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import org.nortador.sharedui.avatarmanager.state.BaseAvatarState
import org.nortador.sharedui.avatarmanager.statedata.AvatarStateData
import org.nortador.sharedui.avatarmanager.statedata.BaseAvatarStateData
import org.nortador.sharedui.avatarmanager.statedata.ErrorNotificationItem
import org.nortador.sharedui.avatarmanager.statedata.ErrorNotificationOption
import org.nortador.sharedui.avatarmanager.statedata.SoloAvatarStateData
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.viewmodels.usecases.UsageRecommendation

sealed interface SoloAvatarEvent: BaseAvatarEvent {

    companion object {
        /**
         * Base delay added to the microphone notification's start time. The other offsets below
         * are combined with it in the same way wherever they are used.
         */
        const val DISMISS_AFTER_MS = 8000L
        const val WIFI_NOTIFICATION_DISMISS_AFTER_MS = 0L
        const val DONGLE_MISSING_NOTIFICATION_DISMISS_AFTER_MS = 10L
        const val BE_MISSING_NOTIFICATION_DISMISS_AFTER_MS = 20L
        const val ACCESSIBILITY_NOTIFICATION_DISMISS_AFTER_MS = 30L
        const val INVALID_SUBSCRIPTION_DISMISS_AFTER_MS = 40L
        const val LOG_IN_NOTIFICATION_DISMISS_AFTER_MS = 8030L
        const val MIC_NOT_DETECTED_DISMISS_AFTER_MS = 16030L
        const val MIC_PERMISSIONS_NOT_GRANTED_DISMISS_AFTER_MS = 24030L
    }

    /**
     * The cast throws ClassCastException when this event receives any state other than
     * SoloAvatarStateData.
     */
    override fun nextState(currentState: AvatarStateData): AvatarStateData =
        nextStateSolo(currentState as SoloAvatarStateData)

    fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
        return currentState
    }

    override fun produceState(currentState: AvatarStateData): Flow<AvatarStateData> =
        produceStateSolo(currentState as SoloAvatarStateData)

    /**
     * The flow is cold, so nextStateSolo runs only when the flow is collected and produces exactly
     * one emission.
     */
    fun produceStateSolo(currentState: SoloAvatarStateData): Flow<SoloAvatarStateData> = flow {
        emit(nextStateSolo(currentState))
    }



    /**
     * When isError is true, a cloud error is raised under requestId. Otherwise, the error stored
     * under that same requestId is cleared, so callers must use one stable id for both the raise
     * and the clear.
     */
    fun manageSoloError(
        currentState: SoloAvatarStateData,
        isError: Boolean,
        message: String,
        requestId: String,
        dismissAfter: Long = 10_000L,
        errorNotificationOptions:  List<ErrorNotificationOption> = emptyList(),
    ) : SoloAvatarStateData {
        // The final cast assumes the base events return the same state subtype they were given. If
        // they return a different one, it fails with ClassCastException.
        return if (isError) {
            BaseAvatarEvent.CloudErrorResponseReceived(message, requestId, dismissAfter, errorNotificationOptions).nextState(currentState)
        } else {
            BaseAvatarEvent.ClearErrorRequestReceived(requestId).nextState(currentState)
        } as SoloAvatarStateData
    }

    fun microphoneIsNotDetectedOrNull(
        state: SoloAvatarStateData,
        current: Long,
        openHelpFunction:() -> Unit
    ): ErrorNotificationItem? {
        // Returns null while a microphone is connected, so callers can skip the notification
        // entirely.
        return if (!state.microphoneIsConnected) {
            val requestId = "MICROPHONE_NOT_CONNECTED_REQUEST_ID"
            ErrorNotificationItem(
                errorMessage = Strings.MIC_NOT_DETECTED,
                requestId = requestId,
                hierarchyScore = current + requestId.hashCode(),
                dismissAfter = current + DISMISS_AFTER_MS + MIC_NOT_DETECTED_DISMISS_AFTER_MS,
                errorNotificationOptions = listOf(ErrorNotificationOption(Strings.GET_HELP, openHelpFunction))
            )
        } else null
    }

    data class DongleConnectionStatusChanged(
        val message: String,
        val isConnected: Boolean,
        val dismissAfter: Long = 10_000L,
    ) : SoloAvatarEvent {
        override val requestId: String
            get() = DONGLE_ERROR_REQUEST_ID

        /**
         * The connection flag is stored first. A disconnect then raises the error, while a
         * reconnect clears it through the shared DONGLE_ERROR_REQUEST_ID.
         */
        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            val state = currentState.copy(dongleConnected = isConnected)
            return manageSoloError(state, !isConnected, message, requestId, dismissAfter)
        }

        companion object {
            const val DONGLE_ERROR_REQUEST_ID = "DONGLE_ERROR_REQUEST_ID"
        }
    }

    data class SoloUsageRecommendationReceived(
        val usageRecommendation: UsageRecommendation,
        val onClickAction: (() -> Unit)? = null,
        val dismissAfter: Long = 10_000,
    ) : SoloAvatarEvent {
        override val requestId: String
            get() = ""

        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            // A recommendation is shown only when the toolbar is visible and the avatar is hidden
            // or idle. In any other avatar state, the event is dropped and the state is returned
            // unchanged.
            if (
                currentState.isToolbarVisible &&
                (currentState.baseAvatarStateData.avatarState == BaseAvatarState.AvatarHidden || currentState.baseAvatarStateData.avatarState == BaseAvatarState.AvatarIdle)
            ) {
                return currentState.copy(baseAvatarStateData = currentState.baseAvatarStateData.copy(
                    avatarState = BaseAvatarState.AvatarRecommendation,
                    recommendationText = usageRecommendation.recommendationText,
                    dismissAfter = dismissAfter,
                    onClickAction = onClickAction,
                ))
            }
            return currentState
        }
    }

}
