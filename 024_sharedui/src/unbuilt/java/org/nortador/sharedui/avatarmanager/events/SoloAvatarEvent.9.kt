package org.nortador.sharedui.avatarmanager.events

import java.util.UUID
import org.jetbrains.annotations.VisibleForTesting
import org.nortador.sharedui.avatarmanager.statedata.ErrorNotificationOption
import org.nortador.sharedui.avatarmanager.statedata.SoloAvatarStateData
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.viewmodels.usecases.OpenLoginPage

// Solo avatar events: each nested event builds the next solo avatar state.
sealed interface SoloAvatarEvent : BaseAvatarEvent {

    /**
     * 15000 ms is nearly twice the default DISMISS_AFTER_MS.
     */
    data object MacOsStartupItemMessage : SoloAvatarEvent {
        override val requestId: String = "MACOS_STARTUP_ITEM_MESSAGE_REQUEST_ID"

        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData =
            manageSoloError(
                currentState = currentState,
                isError = true,
                message = Strings.MACOS_STARTUP_ITEM_MESSAGE,
                requestId = requestId,
                dismissAfter = 15000L
            )
    }

    class AccessibilityPermissionsRestartReminder(
        @VisibleForTesting val show: Boolean,
        @VisibleForTesting val errorRestarting: Boolean,
        private val onRestartClicked: (() -> Unit)? = null
    ) : SoloAvatarEvent {

        /**
         * Every instance shares this id, so an event with show = false carries the same id as the
         * one that raised the reminder.
         */
        override val requestId: String = ACCESSIBILITY_PERMISSIONS_RESTART_REMINDER_REQUEST_ID

        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData =
            manageSoloError(
                currentState = currentState,
                isError = show,
                message = if (errorRestarting) {
                    Strings.RESTART_FAILED_MESSAGE
                } else {
                    Strings.ACCESSIBILITY_PERMISSIONS_RESTART_REMINDER_MESSAGE
                },
                requestId = requestId,
                dismissAfter = -1,
                errorNotificationOptions = onRestartClicked
                    ?.let {
                        listOf(
                            ErrorNotificationOption(
                                label = Strings.ACCESSIBILITY_PERMISSIONS_RESTART_REMINDER_BUTTON,
                                onClick = onRestartClicked
                            )
                        )
                    }
                    .orEmpty()
            )

        companion object {
            const val ACCESSIBILITY_PERMISSIONS_RESTART_REMINDER_REQUEST_ID =
                "ACCESSIBILITY_PERMISSIONS_RESTART_REMINDER_REQUEST_ID"
        }
    }

    data object RestartErrorMessage : SoloAvatarEvent {
        override val requestId: String = "RESTART_ERROR_MESSAGE_REQUEST_ID"

        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData =
            manageSoloError(
                currentState = currentState,
                isError = true,
                message = Strings.RESTART_FAILED_MESSAGE,
                requestId = requestId,
                dismissAfter = -1,
            )
    }

    data class IgnoredButtonPressedLoggedOut(
        private val openLoginPage: OpenLoginPage
    ) : SoloAvatarEvent {

        /**
         * Each instance draws a new id, but the id sits outside the constructor, so two instances
         * with the same openLoginPage compare equal despite different ids.
         */
        override val requestId: String = "RCU_IGNORE_${UUID.randomUUID()}"

        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData =
            manageSoloError(
                currentState = currentState,
                isError = true,
                message = Strings.RCU_INACTIVE_NO_LOGIN,
                requestId = requestId,
                dismissAfter = 5000L,
                errorNotificationOptions = listOf(
                    ErrorNotificationOption(
                        label = Strings.LOG_IN,
                        onClick = { openLoginPage.invoke() }
                    )
                )
            )
    }

    data object IgnoredButtonPressedInvalidSubscription : SoloAvatarEvent {
        /**
         * Evaluated once, when this singleton is first initialised, so every press reuses the same
         * id for the life of the process.
         */
        override val requestId: String = "RCU_IGNORE_${UUID.randomUUID()}"

        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData =
            manageSoloError(
                currentState = currentState,
                isError = true,
                message = Strings.RCU_INACTIVE_WITHOUT_VALID_SUBSCRIPTION,
                requestId = requestId,
                dismissAfter = 5000L
            )
    }

    companion object {
        /**
         * [DISMISS_AFTER_MS] 8 seconds is the default time after which the error notification is dismissed.
         * The other values are offset from each other by multiples of [DISMISS_AFTER_MULTIPLIER] milliseconds.
         */
        private const val DISMISS_AFTER_MULTIPLIER = 10L
        /**
         * 10 * 800 = 8000 ms.
         */
        const val DISMISS_AFTER_MS = DISMISS_AFTER_MULTIPLIER * 800

        /**
         * These five give 0, 10, 20, 30 and 40 ms.
         */
        const val WIFI_NOTIFICATION_DISMISS_AFTER_MS = DISMISS_AFTER_MULTIPLIER * 0
        const val DONGLE_MISSING_NOTIFICATION_DISMISS_AFTER_MS = DISMISS_AFTER_MULTIPLIER * 1
        const val BE_MISSING_NOTIFICATION_DISMISS_AFTER_MS = DISMISS_AFTER_MULTIPLIER * 2
        const val ACCESSIBILITY_NOTIFICATION_DISMISS_AFTER_MS = DISMISS_AFTER_MULTIPLIER * 3
        const val INVALID_SUBSCRIPTION_DISMISS_AFTER_MS = DISMISS_AFTER_MULTIPLIER * 4
        /**
         * 10 * 803 = 8030 ms, which is DISMISS_AFTER_MS plus 30. Each of the next two adds another
         * 8000 ms, giving 16030 and 24030.
         */
        const val LOG_IN_NOTIFICATION_DISMISS_AFTER_MS = DISMISS_AFTER_MULTIPLIER * 803
        const val MIC_NOT_DETECTED_DISMISS_AFTER_MS = DISMISS_AFTER_MULTIPLIER * 1603
        const val MIC_PERMISSIONS_NOT_GRANTED_DISMISS_AFTER_MS = DISMISS_AFTER_MULTIPLIER * 2403

    }
}
