/*
 * Routes agent actions to speech playback. For SPEAK, handleAction decodes the parameters, gives
 * the text to the player and publishes a display request that UI observers read through
 * textToSpeechRequests. INTERRUPT stops playback, and other actions fall through to the
 * DesktopAppAgent default.
 */
package org.nortador.desktopapp.coresdk.agent.impl

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement

import org.nortador.agent.Action
import org.nortador.agent.ActionContext
import org.nortador.desktopapp.coresdk.agent.DesktopAppAgent
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.desktopapp.texttospeech.TextToSpeechPlayer
import org.nortador.sharedui.viewmodels.usecases.ObserveTextToSpeechRequestUseCase
import org.nortador.sharedui.viewmodels.usecases.TextToSpeechPlayRequest

class TextToSpeechAgent(private val player: TextToSpeechPlayer):DesktopAppAgent,
    ObserveTextToSpeechRequestUseCase {

    companion object{
        const val INTERRUPT_ACTION = "INTERRUPT"
        const val SPEAK_ACTION = "SPEAK"
        const val AGENT_NAME = "textToSpeech"
    }
    override var agentVersion: String = "1.1.0"
    override val agentName: String = AGENT_NAME

    /**
     * Replay 0 means late subscribers miss earlier requests, and an emit with no subscribers is
     * dropped. One buffer slot holds a single pending request before emit suspends on a slow
     * collector.
     */
    private val playRequests = MutableSharedFlow<TextToSpeechPlayRequest>(0, 1)

    override val textToSpeechRequests: Flow<TextToSpeechPlayRequest> = playRequests.asSharedFlow()
    override suspend fun handleAction(action: Action, actionContext: ActionContext) {
        when(action.action.uppercase()){
            INTERRUPT_ACTION -> player.interrupt()
            SPEAK_ACTION -> {
                // A missing params object throws NullPointerException, and malformed JSON fails
                // decoding before anything plays.
                val params = Json.decodeFromJsonElement<TextToSpeechActionParams>(action.params!!)
                player.play(params.text)
                // Without a render option the spoken text itself is shown
                params.renderOption?.let {
                    // The elvis below runs only when renderOption is null, since both branches
                    // yield Unit, so NoRender shows nothing.
                    when(it){
                        is RenderAlt -> playRequests.emit(TextToSpeechPlayRequest(it.text, actionContext.requestId))
                        NoRender -> Unit
                    }
                } ?: playRequests.emit(TextToSpeechPlayRequest(params.text, actionContext.requestId))
            }
            else -> super.handleAction(action, actionContext)
        }
    }

    override val managedShortPressKeyCodes: Set<KeyCode>
        get() = emptySet()

    /**
     * No key codes are claimed above, and every key event is rejected here.
     */
    override suspend fun handleKeyEvent(event: KeyEvent) {
        throw UnsupportedOperationException()
    }
}
