/*
 * Defines the solo avatar events, each of which turns the current SoloAvatarStateData into the
 * next one by handing a message, request id, dismiss delay and, for some, buttons to
 * manageSoloError. Callers read requestId and call nextStateSolo, and every event here implements
 * both from BaseAvatarEvent. Request ids are either fixed strings, so repeated events share one
 * id, or built from a random UUID.
 */
package org.nortador.sharedui.avatarmanager.events

import java.util.UUID
import org.jetbrains.annotations.VisibleForTesting
import org.nortador.sharedui.avatarmanager.statedata.ErrorNotificationOption
import org.nortador.sharedui.avatarmanager.statedata.SoloAvatarStateData
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.viewmodels.usecases.OpenLoginPage

sealed interface SoloAvatarEvent: BaseAvatarEvent {
    companion object {
        private const val DISMISS_AFTER_MULTIPLIER = 10L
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
     * Shows the accessibility permissions restart reminder, or the restart failure message
     * when restarting failed.
     */
    class AccessibilityPermissionsRestartReminder(
        @VisibleForTesting val show: Boolean,
        @VisibleForTesting val errorRestarting: Boolean,
        private val onRestartClicked: (() -> Unit)? = null,
    ) : SoloAvatarEvent {
        companion object {
            const val ACCESSIBILITY_PERMISSIONS_RESTART_REMINDER_REQUEST_ID = "ACCESSIBILITY_PERMISSIONS_RESTART_REMINDER_REQUEST_ID"
        }

        /**
         * A constant id means every instance of this event, whether showing or hiding, uses the
         * same request id.
         */
        override val requestId: String = ACCESSIBILITY_PERMISSIONS_RESTART_REMINDER_REQUEST_ID

        /**
         * isError follows show, and errorRestarting only picks the text: false gives the reminder,
         * true gives the restart failure message. For example, show = false with errorRestarting =
         * true still passes the failure message but with isError false.
         */
        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            return manageSoloError(
                currentState = currentState,
                isError = show,
                message = if (!errorRestarting) {
                    Strings.ACCESSIBILITY_PERMISSIONS_RESTART_REMINDER_MESSAGE
                } else {
                    Strings.RESTART_FAILED_MESSAGE
                },
                requestId = requestId,
                dismissAfter = -1,
                errorNotificationOptions = if (onRestartClicked != null) listOf(
                    ErrorNotificationOption(
                        text = Strings.ACCESSIBILITY_PERMISSIONS_RESTART_REMINDER_BUTTON,
                        action = onRestartClicked,
                    )
                )
                else emptyList(),
            )
        }
    }

    /**
     * Equality and hashCode come from openLoginPage alone, because requestId is declared in the
     * body and not in the constructor. Two instances built with the same openLoginPage are equal
     * even though their request ids differ.
     */
    data class IgnoredButtonPressedLoggedOut(
        private val openLoginPage: OpenLoginPage,
    ) : SoloAvatarEvent {
        /**
         * A new UUID is drawn for each instance, so each constructed event gets its own request
         * id.
         */
        override val requestId: String = "RCU_IGNORE_${UUID.randomUUID()}"

        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            // The lambda captures openLoginPage and invokes it only when the Log in option's
            // action runs, not while the state is built.
            val options = listOf(
                ErrorNotificationOption(
                    text = Strings.LOG_IN,
                    action = { openLoginPage() },
                )
            )
            return manageSoloError(
                currentState = currentState,
                isError = true,
                message = Strings.RCU_INACTIVE_NO_LOGIN,
                requestId = requestId,
                dismissAfter = 5000L,
                errorNotificationOptions = options,
            )
        }
    }

    data object IgnoredButtonPressedInvalidSubscription : SoloAvatarEvent {
        /**
         * Because this is a data object, the property is initialized once for the singleton, so
         * every use of this event shares one random request id for the life of the process.
         */
        override val requestId: String = "RCU_IGNORE_${UUID.randomUUID()}"

        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            return manageSoloError(
                currentState = currentState,
                isError = true,
                message = Strings.RCU_INACTIVE_WITHOUT_VALID_SUBSCRIPTION,
                requestId = requestId,
                dismissAfter = 5000L,
            )
        }
    }

    data object RestartErrorMessage : SoloAvatarEvent {
        /**
         * A fixed id means repeated restart errors all carry the same request id.
         */
        override val requestId: String = "RESTART_ERROR_MESSAGE_REQUEST_ID"

        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            return manageSoloError(
                currentState = currentState,
                isError = true,
                message = Strings.RESTART_FAILED_MESSAGE,
                requestId = requestId,
                dismissAfter = -1,
            )
        }
    }

    data object MacOsStartupItemMessage : SoloAvatarEvent {
        override val requestId: String = "MACOS_STARTUP_ITEM_MESSAGE_REQUEST_ID"

        override fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData {
            // Passes a dismiss delay of 15000L, three times the 5000L used by the ignored-button
            // events.
            return manageSoloError(
                currentState = currentState,
                isError = true,
                message = Strings.MACOS_STARTUP_ITEM_MESSAGE,
                requestId = requestId,
                dismissAfter = 15000L,
            )
        }
    }
}
