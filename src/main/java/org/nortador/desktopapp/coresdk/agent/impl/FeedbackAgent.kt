/*
 * Turns thumbs up and thumbs down remote key presses into feedback and offers confirmation events
 * to the UI. A key release must first pass a dampener. When chat is open it goes to the chat
 * handler; otherwise it goes to the feedback service, and a confirmation event with a fresh
 * request id is then emitted. Events pushed in through render travel on the same shared flow.
 */
package org.nortador.desktopapp.coresdk.agent.impl

import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import org.nortador.agent.KeyEventAction
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.agent.DesktopAppAgent
import org.nortador.desktopapp.coresdk.chat.ChatHandler
import org.nortador.desktopapp.coresdk.chat.ChatState
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.desktopapp.coresdk.rcu.KeyEventDampener
import org.nortador.desktopapp.coresdk.rcu.impl.KeyEventDampenerImpl
import org.nortador.desktopapp.http.commands.UnableToHandleException
import org.nortador.desktopapp.service.FeedbackInput
import org.nortador.desktopapp.service.FeedbackService
import org.nortador.desktopapp.service.FeedbackType
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.viewmodels.usecases.FeedbackEvent
import org.nortador.sharedui.viewmodels.usecases.ObserveFeedbackUseCase

class FeedbackAgent(
    private val feedbackService: FeedbackService,
    private val chatState: ChatState,
    private val chatHandler: ChatHandler,
    config: StageConfig,
) : DesktopAppAgent, ObserveFeedbackUseCase {

    companion object {
        const val AGENT_NAME = "Feedback"
        const val AGENT_VERSION = "1.0.0"
    }

    override val agentName: String = AGENT_NAME
    override var agentVersion: String = AGENT_VERSION

    /**
     * With no replay, only current collectors see an event. One extra buffer slot lets a single
     * event wait for a slow collector without emit suspending or tryEmit failing.
     */
    private val mutableFeedbackEvents = MutableSharedFlow<FeedbackEvent>(
        replay = 0,
        extraBufferCapacity = 1
    )

    private val _feedbackCodes = setOf(KeyCode.THUMBS_DOWN, KeyCode.THUMBS_UP)

    override val managedShortPressKeyCodes: Set<KeyCode>
        get() = _feedbackCodes

    /**
     * Built from the same two key codes and the stage config. When allow returns false, the press
     * is dropped.
     */
    private val keyEventDampener: KeyEventDampener = KeyEventDampenerImpl(_feedbackCodes, config)

    override suspend fun handleKeyEvent(event: KeyEvent) {
        // Keys other than thumbs up and thumbs down are rejected with UnableToHandleException, not
        // ignored.
        if(!_feedbackCodes.contains(event.keyCode)) {
            throw UnableToHandleException("not supported key code: ${event.keyCode.name}")
        }

        // Only the release acts, so the down half of a press does nothing.
        if (event.keyAction != KeyEventAction.Up) { return }
        if (!keyEventDampener.allow(event.keyCode)) { return }

        val chatOpen = chatState.isOpen.value
        val feedbackType = if (event.keyCode == KeyCode.THUMBS_DOWN)
            FeedbackType.NEGATIVE else
            FeedbackType.POSITIVE

        // With chat open, the feedback goes only to chatHandler, with no service call and no
        // confirmation event.
        if(chatOpen) {
            chatHandler.handleFeedback(feedbackType)
            return
        }

        feedbackService.send(
            type = feedbackType,
            input = FeedbackInput.RCU
        )
        mutableFeedbackEvents.emit(
            FeedbackEvent(
                message = Strings.FEEDBACK_AGENT_FEEDBACK_MESSAGE,
                requestId = UUID.randomUUID().toString()
            )
        )
    }

    override val feedbackEvents: Flow<FeedbackEvent>
        get() = mutableFeedbackEvents

    override fun render(feedbackEvent: FeedbackEvent) {
        mutableFeedbackEvents.tryEmit(feedbackEvent)
    }
}
