/*
 * Defines the events that drive the avatar's display state: each event maps the current
 * AvatarStateData to the next one through nextState, and produceState wraps that result in a
 * one-value Flow. Every transition reads baseAvatarStateData.avatarState and either returns the
 * input unchanged or rebuilds baseAvatarStateData with copy and passes it to copyFor. A user
 * transcript stores its requestId, and cloud responses and errors arriving while that transcript
 * shows are accepted only when their id equals it. Error notifications collect in errorList,
 * stamped with AvatarTimeProvider time, and two events remove them by request id or by timestamp.
 */
package org.nortador.sharedui.avatarmanager.events

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import org.nortador.sharedui.avatarmanager.AvatarTimeProvider
import org.nortador.sharedui.avatarmanager.state.BaseAvatarState
import org.nortador.sharedui.avatarmanager.statedata.AvatarStateData
import org.nortador.sharedui.avatarmanager.statedata.DisambiguationItem
import org.nortador.sharedui.avatarmanager.statedata.ErrorNotificationItem
import org.nortador.sharedui.avatarmanager.statedata.ErrorNotificationOption
import org.nortador.sharedui.avatarmanager.statedata.IconType
import org.nortador.sharedui.avatarmanager.statedata.NortadorOption

/**
 * Sealed interface to control the basic state of the Avatar.
 */
sealed interface BaseAvatarEvent {

    /**
     * Id of the request this event belongs to; empty when there is none.
     */
    val requestId: String

    /**
     * Returns the state that follows [currentState]; unchanged by default.
     */
    fun nextState(currentState: AvatarStateData): AvatarStateData = currentState

    /**
     * Method to produce the state of the AvatarState based on the current state.
     * @param currentState the current intended state of the Avatar
     * @return a Flow emitting the new state the Avatar should be in.
     */
    fun produceState(currentState: AvatarStateData): Flow<AvatarStateData> =
        flow {
            // The flow is cold, so nextState runs when the flow is collected rather than when
            // produceState is called, and it emits exactly one state.
            emit(nextState(currentState))
        }

    object ClearToIdle : BaseAvatarEvent {
        override val requestId: String = ""
        /**
         * Applies from any state and empties the error list. It stores this object's empty
         * requestId, which clears the pending request so later cloud responses cannot match it.
         */
        override fun nextState(currentState: AvatarStateData): AvatarStateData =
            currentState.copyFor(
                currentState.baseAvatarStateData.copy(
                    avatarState = BaseAvatarState.AvatarIdle,
                    errorList = emptyList(),
                    dismissAfter = 10000,
                    requestId = requestId
                )
            )
    }

    object ClearToHidden : BaseAvatarEvent {
        override val requestId: String = ""
        /**
         * Same reset as ClearToIdle but to hidden with dismissAfter -1; the empty requestId
         * likewise clears any pending request.
         */
        override fun nextState(currentState: AvatarStateData): AvatarStateData =
            currentState.copyFor(
                currentState.baseAvatarStateData.copy(
                    avatarState = BaseAvatarState.AvatarHidden,
                    errorList = emptyList(),
                    dismissAfter = -1,
                    requestId = requestId
                )
            )
    }

    data class UserTranscriptReceived(
        val transcript: String,
        override val requestId: String = ""
    ) : BaseAvatarEvent {
        /**
         * Only idle, listening and the two disambiguation states accept a transcript; every other
         * state ignores it. The stored requestId is what CloudResponseReceived and
         * CloudErrorResponseReceived later compare against. If this event's requestId is empty,
         * the stored id is empty too, and those later events cannot match it.
         */
        override fun nextState(currentState: AvatarStateData): AvatarStateData =
            if (currentState.baseAvatarStateData.avatarState == BaseAvatarState.AvatarIdle ||
                currentState.baseAvatarStateData.avatarState == BaseAvatarState.AvatarListening ||
                currentState.baseAvatarStateData.avatarState == BaseAvatarState.AvatarContextualSuggestionDisambiguation ||
                currentState.baseAvatarStateData.avatarState == BaseAvatarState.AvatarCloudResponseDisambiguation
            ) {
                currentState.copyFor(
                    currentState.baseAvatarStateData.copy(
                        avatarState = BaseAvatarState.AvatarUserTranscript,
                        userTranscript = transcript,
                        dismissAfter = 5000,
                        errorList = emptyList(),
                        requestId = requestId
                    )
                )
            } else {
                currentState
            }
    }

    data class CloudResponseReceived(
        val message: String,
        val disambiguationItems: List<DisambiguationItem> = emptyList(),
        override val requestId: String = ""
    ) : BaseAvatarEvent {
        override fun nextState(currentState: AvatarStateData): AvatarStateData {
            // A non-empty item list selects a disambiguation state, which uses a 30_000
            // dismissAfter instead of 5000 or 10000.
            val isDisambiguation: Boolean = disambiguationItems.isNotEmpty()

            // An empty stored id never matches, even against an empty event id. For example,
            // stored "" with event "" gives false, so a response arriving while the transcript
            // shows is dropped.
            val isMatchRequestId = currentState.baseAvatarStateData.requestId.isNotEmpty() &&
                currentState.baseAvatarStateData.requestId == requestId

            // While a transcript is showing, only the response for that request is taken.
            // requestId is not copied here, so the stored id stays as the transcript set it.
            return if (currentState.baseAvatarStateData.avatarState == BaseAvatarState.AvatarUserTranscript) {
                if (isMatchRequestId) {
                    currentState.copyFor(
                        currentState.baseAvatarStateData.copy(
                            avatarState = if (isDisambiguation) {
                                BaseAvatarState.AvatarCloudResponseDisambiguation
                            } else {
                                BaseAvatarState.AvatarCloudResponse
                            },
                            nortadorTranscript = message,
                            disambiguationList = disambiguationItems,
                            dismissAfter = if (isDisambiguation) 30_000 else 5000L
                        )
                    )
                } else {
                    currentState
                }
            } else if (currentState.baseAvatarStateData.avatarState == BaseAvatarState.AvatarContextualSuggestion ||
                currentState.baseAvatarStateData.avatarState == BaseAvatarState.AvatarIdle ||
                currentState.baseAvatarStateData.avatarState == BaseAvatarState.AvatarHidden
            ) {
                // From contextual suggestion, idle or hidden, any response is shown as a
                // contextual suggestion without checking requestId. The stored requestId and
                // errorList are left as they were.
                currentState.copyFor(
                    currentState.baseAvatarStateData.copy(
                        avatarState = if (isDisambiguation) {
                            BaseAvatarState.AvatarContextualSuggestionDisambiguation
                        } else {
                            BaseAvatarState.AvatarContextualSuggestion
                        },
                        nortadorTranscript = message,
                        disambiguationList = disambiguationItems,
                        dismissAfter = if (isDisambiguation) 30_000 else 10000L
                    )
                )
            } else {
                currentState
            }
        }
    }

    data class ClearErrorRequestReceived(override val requestId: String) : BaseAvatarEvent {
        /**
         * Acts only in the error notification state. It removes every item whose errorRequestId
         * equals this id. The state stays an error notification even if the list ends up empty.
         */
        override fun nextState(currentState: AvatarStateData): AvatarStateData =
            if (currentState.baseAvatarStateData.avatarState is BaseAvatarState.AvatarErrorNotification) {
                currentState.copyFor(
                    currentState.baseAvatarStateData.copy(
                        errorList = currentState.baseAvatarStateData.errorList.filter {
                            it.errorRequestId != requestId
                        }
                    )
                )
            } else {
                currentState
            }
    }

    data class ClearErrorIdRequestReceived(val errorId: Long) : BaseAvatarEvent {
        override val requestId: String = ""
        /**
         * Matches on errorTimestamp, so errorId must be the timestamp from
         * createErrorNotificationItem. Items created in the same millisecond are all removed
         * together.
         */
        override fun nextState(currentState: AvatarStateData): AvatarStateData =
            if (currentState.baseAvatarStateData.avatarState is BaseAvatarState.AvatarErrorNotification) {
                currentState.copyFor(
                    currentState.baseAvatarStateData.copy(
                        errorList = currentState.baseAvatarStateData.errorList.filter {
                            it.errorTimestamp != errorId
                        }
                    )
                )
            } else {
                currentState
            }
    }

    data class CloudErrorResponseReceived(
        val message: String,
        override val requestId: String = "",
        val dismissAfter: Long = 10_000,
        val errorNotificationOptions: List<ErrorNotificationOption> = emptyList()
    ) : BaseAvatarEvent {
        override fun nextState(currentState: AvatarStateData): AvatarStateData {
            // Same rule as in CloudResponseReceived: the stored id must be non-empty and equal to
            // this event's id.
            val isMatchRequestId = currentState.baseAvatarStateData.requestId.isNotEmpty() &&
                currentState.baseAvatarStateData.requestId == requestId
            // A matching error ends the transcript with an error response that uses this event's
            // dismissAfter and drops earlier errors. From contextual suggestion, idle, hidden or
            // cloud response, the next branch starts a fresh error list holding one item and
            // clears both transcripts and the stored requestId.
            return if (currentState.baseAvatarStateData.avatarState == BaseAvatarState.AvatarUserTranscript) {
                if (isMatchRequestId) {
                    currentState.copyFor(
                        currentState.baseAvatarStateData.copy(
                            avatarState = BaseAvatarState.AvatarErrorResponse,
                            nortadorTranscript = message,
                            dismissAfter = dismissAfter,
                            errorList = emptyList(),
                            requestId = requestId
                        )
                    )
                } else {
                    currentState
                }
            } else if (currentState.baseAvatarStateData.avatarState == BaseAvatarState.AvatarContextualSuggestion ||
                currentState.baseAvatarStateData.avatarState == BaseAvatarState.AvatarIdle ||
                currentState.baseAvatarStateData.avatarState == BaseAvatarState.AvatarHidden ||
                currentState.baseAvatarStateData.avatarState == BaseAvatarState.AvatarCloudResponse
            ) {
                // Move to Error Notification State
                currentState.copyFor(
                    currentState.baseAvatarStateData.copy(
                        avatarState = BaseAvatarState.AvatarErrorNotification,
                        nortadorTranscript = "",
                        dismissAfter = -1,
                        errorList = listOf(
                            this.createErrorNotificationItem(
                                message,
                                requestId,
                                dismissAfter,
                                errorNotificationOptions
                            )
                        ),
                        userTranscript = "",
                        requestId = ""
                    )
                )
            } else if (currentState.baseAvatarStateData.avatarState == BaseAvatarState.AvatarErrorNotification) {
                // When errors are already showing, the new item is put first. distinctBy keeps the
                // first item for each errorRequestId, so the new error replaces an older one from
                // the same request. For example, [A("r1"), B("r2")] plus new C("r1") gives [C, B].
                currentState.copyFor(
                    currentState.baseAvatarStateData.copy(
                        avatarState = BaseAvatarState.AvatarErrorNotification,
                        errorList = (
                                listOf(
                                    this.createErrorNotificationItem(
                                        message,
                                        requestId,
                                        dismissAfter,
                                        errorNotificationOptions
                                    )
                                ) + currentState.baseAvatarStateData.errorList
                            ).distinctBy {
                                // Errors with an empty requestId all share the key "", so only the
                                // newest of them survives.
                                it.errorRequestId
                            }
                    )
                )
            } else {
                // Listening, disambiguation, error response and cloud notification states ignore
                // the error.
                currentState
            }
        }

        /**
         * Creates an ErrorNotification item from the given event parameters.
         *
         * @param message the error message.
         * @param requestId the requestId associated with the error.
         * @param dismissAfter the span of time this error should be displayed for, or -1 to keep it.
         * @param errorNotificationOptions Any options associated with this error.
         * @return the created ErrorNotificationItem object.
         */
        private fun createErrorNotificationItem(
            message: String,
            requestId: String,
            dismissAfter: Long,
            errorNotificationOptions: List<ErrorNotificationOption> = emptyList()
        ): ErrorNotificationItem {
            // Time is read once, so errorTimestamp and autoDismissTimestamp share one base. This
            // timestamp is also the key ClearErrorIdRequestReceived removes by.
            val currentMillis: Long = AvatarTimeProvider.currentTimeInMs

            // autoDismissTimestamp is absolute: at time 1000 with dismissAfter 10000 it is 11000,
            // while a dismissAfter of -1 stays -1 instead of becoming 999.
            val errorMsg = ErrorNotificationItem(
                message = message,
                errorRequestId = requestId,
                errorTimestamp = currentMillis,
                autoDismissTimestamp = if (dismissAfter == -1L) -1 else currentMillis + dismissAfter,
                options = errorNotificationOptions
            )
            return errorMsg
        }
    }

    data class CloudNotificationReceived(
        val message: String,
        override val requestId: String = "",
        val dismissAfter: Long = 10_000,
        val icon: IconType? = null,
        val options: List<NortadorOption> = emptyList()
    ) : BaseAvatarEvent {
        /**
         * A new notification replaces a notification already shown. It also interrupts a pending
         * transcript or an error notification. errorList is not touched, so errors stay in the
         * data after the state moves away.
         */
        override fun nextState(currentState: AvatarStateData): AvatarStateData {
            return if (currentState.baseAvatarStateData.avatarState == BaseAvatarState.AvatarIdle ||
                currentState.baseAvatarStateData.avatarState == BaseAvatarState.AvatarHidden ||
                currentState.baseAvatarStateData.avatarState == BaseAvatarState.AvatarErrorNotification ||
                currentState.baseAvatarStateData.avatarState == BaseAvatarState.AvatarUserTranscript ||
                currentState.baseAvatarStateData.avatarState == BaseAvatarState.AvatarCloudNotification
            ) {
                // Overwrites the stored requestId with this event's id. Because the avatarState is
                // no longer the transcript state, a later cloud response no longer goes through
                // the id check.
                currentState.copyFor(
                    currentState.baseAvatarStateData.copy(
                        avatarState = BaseAvatarState.AvatarCloudNotification,
                        nortadorTranscript = message,
                        dismissAfter = dismissAfter,
                        requestId = requestId,
                        icon = icon,
                        options = options
                    )
                )
            } else {
                currentState
            }
        }
    }

    object AudioListeningStarted : BaseAvatarEvent {
        override val requestId: String = ""
        override fun nextState(currentState: AvatarStateData): AvatarStateData {
            // Listening and both disambiguation states are kept, so options stay on screen while
            // the user speaks. Every other state, hidden and error notification included, switches
            // to listening with dismissAfter -1. errorList and requestId are kept.
            return when (currentState.baseAvatarStateData.avatarState) {
                is BaseAvatarState.AvatarListening -> currentState
                is BaseAvatarState.AvatarContextualSuggestionDisambiguation -> currentState
                is BaseAvatarState.AvatarCloudResponseDisambiguation -> currentState
                else -> {
                    currentState.copyFor(
                        currentState.baseAvatarStateData.copy(
                            avatarState = BaseAvatarState.AvatarListening,
                            dismissAfter = -1
                        )
                    )
                }
            }
        }
    }

    object AudioListeningStopped : BaseAvatarEvent {
        override val requestId: String = ""
        override fun nextState(currentState: AvatarStateData): AvatarStateData =
            when (currentState.baseAvatarStateData.avatarState) {
                // Ends listening or disambiguation by applying ClearToIdle, so errors and the
                // pending requestId are cleared as well. Other states, such as a transcript
                // waiting for its response, are not affected.
                BaseAvatarState.AvatarListening,
                BaseAvatarState.AvatarCloudResponseDisambiguation,
                BaseAvatarState.AvatarContextualSuggestionDisambiguation -> ClearToIdle.nextState(currentState)

                else -> currentState
            }
    }

    object BackButtonPressed : BaseAvatarEvent {
        override val requestId: String = ""
        override fun nextState(currentState: AvatarStateData): AvatarStateData =
            when (currentState.baseAvatarStateData.avatarState) {
                // Back only dismisses disambiguation, and it hides the avatar instead of going
                // idle. It has no effect in other states.
                BaseAvatarState.AvatarCloudResponseDisambiguation,
                BaseAvatarState.AvatarContextualSuggestionDisambiguation -> ClearToHidden.nextState(currentState)

                else -> currentState
            }
    }

    object XioBallPressed : BaseAvatarEvent {
        override val requestId: String = ""
        /**
         * Same as the interface default, so pressing it never changes the state.
         */
        override fun nextState(currentState: AvatarStateData): AvatarStateData = currentState
    }

    object OverlayButtonPressed : BaseAvatarEvent {
        override val requestId: String = ""
        /**
         * Works like BackButtonPressed: disambiguation goes to hidden and every other state is
         * kept.
         */
        override fun nextState(currentState: AvatarStateData): AvatarStateData =
            when (currentState.baseAvatarStateData.avatarState) {
                BaseAvatarState.AvatarCloudResponseDisambiguation,
                BaseAvatarState.AvatarContextualSuggestionDisambiguation -> ClearToHidden.nextState(currentState)

                else -> currentState
            }
    }
}
