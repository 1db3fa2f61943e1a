package org.nortador.desktopapp.coresdk.agent.impl

import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.nortador.agent.IntentImpl
import org.nortador.agent.KeyEventAction
import org.nortador.core.spacecontextservice.model.FinalTranscript
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.chat.ChatContextPayload
import org.nortador.desktopapp.coresdk.chat.ChatHandler
import org.nortador.desktopapp.coresdk.chat.ChatMutedPayload
import org.nortador.desktopapp.coresdk.chat.ChatState
import org.nortador.desktopapp.coresdk.chat.ChatTtsPayload
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.desktopapp.http.commands.UnableToHandleException
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.service.FeedbackInput
import org.nortador.desktopapp.service.FeedbackService
import org.nortador.desktopapp.service.FeedbackType
import org.nortador.desktopapp.service.TranscriptionModeService
import org.nortador.desktopapp.sound.AudioStreamController
import org.nortador.desktopapp.sound.mute.MuteStreamHelper
import org.nortador.desktopapp.sound.sound_effect.ErrorChime
import org.nortador.desktopapp.sound.sound_effect.RcuClickChime
import org.nortador.desktopapp.sound.sound_effect.SoundEffect
import org.nortador.desktopapp.sound.sound_effect.SoundEffectPlayer
import org.nortador.desktopapp.sound.volume.VolumeStreamHelper
import org.nortador.desktopapp.texttospeech.TextToSpeechPlayer
import org.nortador.native_audio_controller.NativeMuteController
import org.nortador.native_audio_controller.NativeVolumeController
import org.nortador.sharedui.regionselection.Region
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.viewmodels.usecases.ObserveWidgetCommandsUseCase
import org.nortador.sharedui.viewmodels.usecases.RCUButton
import org.nortador.sharedui.viewmodels.usecases.RCUEvent
import org.nortador.sharedui.viewmodels.usecases.TranscriptionModeRenderError
import org.nortador.sharedui.viewmodels.usecases.WidgetCommand

class DeviceAgentsTest {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val config = StageConfig(1.minutes, Region.UK)
    private val context = RecordingContext()

    @AfterEach
    fun stop() = scope.cancel()

    private class Speaker : NativeVolumeController, NativeMuteController {
        var level = 0.5f
        val calls = mutableListOf<String>()
        override fun initialize() = true
        override fun unInitialize() = Unit
        override fun setSystemVolume(volume: Float) = volume.also { level = it }
        override fun getSystemVolume() = level
        override fun mute() { calls += "mute" }
        override fun unmute() { calls += "unmute" }
    }

    @Test
    fun `ADJUST_VOLUME sets, raises and lowers the level, MUTE mutes, and volume keys go to the keyboard`() = runBlocking<Unit> {
        val speaker = Speaker()
        val effects = mutableListOf<SoundEffect>()
        val keyboard = FakeKeyboard()
        val timers = silentTimers(scope)
        val agent = VolumeAgent(
            AudioStreamController(VolumeStreamHelper(speaker), MuteStreamHelper(speaker)),
            object : SoundEffectPlayer { override fun play(soundEffect: SoundEffect) { effects += soundEffect } },
            object : TextToSpeechPlayer {
                override val isPlaying = false
                override suspend fun play(text: String) = Unit
                override suspend fun interrupt() = Unit
            }, timers, keyboard, OS.Linux,
        )
        suspend fun adjust(vararg params: Pair<String, Any>) = agent.handleIntent(IntentImpl("ADJUST_VOLUME", "volume", JsonObject(params.associate { (k, v) ->
            k to (if (v is Int) kotlinx.serialization.json.JsonPrimitive(v) else kotlinx.serialization.json.JsonPrimitive(v.toString()))
        })), context)

        adjust("volume_control" to "set", "percent" to 40)
        assertEquals(0.4f, speaker.level, 0.001f)
        adjust("volume_control" to "up", "operator" to "by", "percent" to 20)
        assertEquals(0.6f, speaker.level, 0.001f)
        adjust("volume_control" to "down")
        assertEquals(0.5f, speaker.level, 0.001f)
        adjust("volume_control" to "up", "operator" to "to", "percent" to 150)
        assertEquals(0.5f, speaker.level, 0.001f)
        speaker.level = 1f
        adjust("volume_control" to "up")
        assertEquals(listOf(RcuClickChime, RcuClickChime, RcuClickChime, ErrorChime, ErrorChime), effects)

        agent.handleIntent(IntentImpl("MUTE", "mute", buildJsonObject { put("mute_direction", "mute") }), context)
        agent.handleIntent(IntentImpl("MUTE", "unmute", buildJsonObject { put("mute_direction", "unmute") }), context)
        assertEquals(listOf("mute", "unmute"), speaker.calls)

        agent.handleKeyEvent(KeyEvent(KeyEventAction.Down, KeyCode.VOL_PLUS))
        agent.handleKeyEvent(KeyEvent(KeyEventAction.Up, KeyCode.VOL_PLUS))
        agent.handleKeyEvent(KeyEvent(KeyEventAction.Down, KeyCode.VOL_MINUS))
        assertEquals(listOf("volumeUp", "volumeDown"), keyboard.pressed)

        speaker.level = -1f
        adjust("volume_control" to "up")
        assertEquals(listOf<String?>(null), context.blocked)
    }

    @Test
    fun `a long press on CHAT toggles notes mode, which posts transcripts and saves the session when it ends`() = runBlocking<Unit> {
        val posted = mutableListOf<String>()
        val transcription = FakeUserTranscription()
        val mode = FakeTranscriptionMode()
        val agent = TranscriptionModeAgent(object : TranscriptionModeService {
            override suspend fun processTranscription(transcription: FinalTranscript) {
                if (transcription.text.isBlank()) error("Nothing to post")
                posted += transcription.text
            }

            override suspend fun saveTransition() { posted += "saved" }
            override suspend fun send(transcriptionText: String) { posted += transcriptionText }
        }, lazy { transcription }, lazy { mode }, remoteConfig("transcription"), scope)
        assertEquals(setOf(KeyCode.CHAT), agent.managedLongPressKeyCodes)
        assertTrue(TranscriptionModeAgent(object : TranscriptionModeService {
            override suspend fun processTranscription(transcription: FinalTranscript) = Unit
            override suspend fun saveTransition() = Unit
            override suspend fun send(transcriptionText: String) = Unit
        }, lazy { transcription }, lazy { mode }, remoteConfig(), scope).managedLongPressKeyCodes.isEmpty())

        agent.handleLongPressEvent(KeyEvent(KeyEventAction.Up, KeyCode.CHAT))
        assertTrue(mode.isInNotesTranscriptionMode())
        withTimeout(5_000) { transcription.finals.subscriptionCount.first { it > 0 } }
        transcription.finals.emit(FinalTranscript("r1", "the mitochondria is the powerhouse"))
        withTimeout(5_000) { while (posted.isEmpty()) delay(10) }
        val error = async(start = CoroutineStart.UNDISPATCHED) { agent.errors.first() }
        transcription.finals.emit(FinalTranscript("r2", " "))
        assertEquals(TranscriptionModeRenderError("Nothing to post", "r2"), withTimeout(5_000) { error.await() })
        agent.handleLongPressEvent(KeyEvent(KeyEventAction.Up, KeyCode.CHAT))
        assertEquals(listOf("the mitochondria is the powerhouse", "saved"), posted)
        assertThrows<UnableToHandleException> { agent.handleLongPressEvent(KeyEvent(KeyEventAction.Up, KeyCode.MIC)) }
    }

    @Test
    fun `a newer final transcript supersedes the one being processed without a render error for it`() = runBlocking<Unit> {
        val transcription = FakeUserTranscription()
        val started = CompletableDeferred<Unit>()
        val agent = TranscriptionModeAgent(object : TranscriptionModeService {
            override suspend fun processTranscription(transcription: FinalTranscript) {
                if (transcription.requestId == "r1") { started.complete(Unit); awaitCancellation() }
                error("Nothing to post")
            }

            override suspend fun saveTransition() = Unit
            override suspend fun send(transcriptionText: String) = Unit
        }, lazy { transcription }, lazy { FakeTranscriptionMode() }, remoteConfig("transcription"), scope)
        withTimeout(5_000) { transcription.finals.subscriptionCount.first { it > 0 } }
        val error = async(start = CoroutineStart.UNDISPATCHED) { agent.errors.first() }

        transcription.finals.emit(FinalTranscript("r1", "the mitochondria"))
        withTimeout(5_000) { started.await() }
        transcription.finals.emit(FinalTranscript("r2", " "))
        assertEquals(TranscriptionModeRenderError("Nothing to post", "r2"), withTimeout(5_000) { error.await() })
    }

    @Test
    fun `thumbs keys send feedback, or hand it to the open chat`() = runBlocking<Unit> {
        val sent = mutableListOf<FeedbackType>()
        val toChat = mutableListOf<FeedbackType>()
        val chatOpen = MutableStateFlow(false)
        val agent = FeedbackAgent(object : FeedbackService {
            override suspend fun send(type: FeedbackType, input: FeedbackInput) = "id".also { sent += type }
        }, object : ChatState { override val isOpen = chatOpen }, object : ChatHandler {
            override fun toggleChat() = Unit
            override fun handleFeedback(feedbackType: FeedbackType) { toChat += feedbackType }
            override fun setContext(chatContextPayload: ChatContextPayload) = Unit
            override fun setMuted(chatMutedPayload: ChatMutedPayload) = Unit
            override fun playTts(chatTtsPayload: ChatTtsPayload) = Unit
        }, config)
        val shown = async(start = CoroutineStart.UNDISPATCHED) { agent.feedbackEvents.first() }
        agent.handleKeyEvent(KeyEvent(KeyEventAction.Down, KeyCode.THUMBS_UP))
        agent.handleKeyEvent(KeyEvent(KeyEventAction.Up, KeyCode.THUMBS_UP))
        assertEquals(Strings.FEEDBACK_AGENT_FEEDBACK_MESSAGE, shown.await().message)
        chatOpen.value = true
        agent.handleKeyEvent(KeyEvent(KeyEventAction.Up, KeyCode.THUMBS_DOWN))
        assertEquals(listOf(FeedbackType.POSITIVE), sent)
        assertEquals(listOf(FeedbackType.NEGATIVE), toChat)
        assertThrows<UnableToHandleException> { agent.handleKeyEvent(KeyEvent(KeyEventAction.Up, KeyCode.MIC)) }
    }

    @Test
    fun `the overlay agent opens and closes the widget and passes remote buttons on`() = runBlocking<Unit> {
        val commands = mutableListOf<WidgetCommand>()
        val agent = OverlayAgent(UserGesturesAgent(FakeKeyboard(), config, OS.Linux, lazy { error("not used") }), object : ObserveWidgetCommandsUseCase {
            override val commandFlow = MutableSharedFlow<WidgetCommand>()
            override fun pushCommand(command: WidgetCommand) { commands += command }
        })
        agent.handleIntent(IntentImpl("NORTADOR_OVERLAY", "open", buildJsonObject { put("overlay_direction", "open") }), context)
        agent.handleIntent(IntentImpl("NORTADOR_OVERLAY", "close", buildJsonObject { put("overlay_direction", "close") }), context)
        assertEquals(listOf(WidgetCommand.OPEN_NORTADOR, WidgetCommand.CLOSE_NORTADOR), commands)
        val button = async(start = CoroutineStart.UNDISPATCHED) { agent.rcuEvents.first() }
        agent.handleKeyEvent(KeyEvent(KeyEventAction.Down, KeyCode.MIC))
        assertEquals(RCUEvent.ButtonPressed(RCUButton.MIC), button.await())
    }
}
