package org.nortador.desktopapp.coresdk.agent.impl

import java.awt.Robot
import java.awt.event.KeyEvent.VK_ESCAPE
import java.awt.event.KeyEvent.VK_L
import java.awt.event.KeyEvent.VK_LEFT
import java.awt.event.KeyEvent.VK_PRINTSCREEN
import java.awt.event.KeyEvent.VK_WINDOWS
import java.io.File
import java.net.ServerSocket
import java.nio.ByteOrder
import java.nio.file.Files
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.TextStyle
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.koin.core.Koin
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.nortador.agent.KeyEventAction.Down
import org.nortador.agent.KeyEventAction.Up
import org.nortador.core.PrimaryClientCore
import org.nortador.core.isSpaceContextAvailable
import org.nortador.core.render.RenderAlert
import org.nortador.core.audio.AudioEncoding
import org.nortador.core.audio.AudioFormat
import org.nortador.desktopapp.RestStandIn
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.agent.DesktopAppAgent
import org.nortador.desktopapp.coresdk.chat.ChatContextPayload
import org.nortador.desktopapp.coresdk.chat.ChatHandler
import org.nortador.desktopapp.coresdk.peer.PeerIdProvider
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.desktopapp.coresdk.rcu.KeyEventDispatcher
import org.nortador.desktopapp.coresdk.rcu.KeyEventProcessor
import org.nortador.desktopapp.desktopAppModule
import org.nortador.desktopapp.http.BrowserSender
import org.nortador.desktopapp.http.TokenData
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.service.localization.LocalizationService
import org.nortador.desktopapp.startupModule
import org.nortador.desktopapp.view.javafx.soloAppUiModule
import org.nortador.desktopapp.state.BrowserWebSocketConnectionStateFlow
import org.nortador.desktopapp.state.StateHandler
import org.nortador.desktopapp.storage.ShortcutDataDao
import org.nortador.desktopapp.texttospeech.TextToSpeechRepository
import org.nortador.native_audio_controller.NativeVolumeController
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.viewmodels.usecases.FeedbackEvent
import org.nortador.sharedui.viewmodels.usecases.ObserveCoreRenderRequestsUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveFeedbackUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveReminderUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveTextToSpeechRequestUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveTranscriptionModeUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveWidgetCommandsUseCase
import org.nortador.sharedui.viewmodels.usecases.ReminderCloseRequest
import org.nortador.sharedui.viewmodels.usecases.ReminderRequest
import org.nortador.sharedui.viewmodels.usecases.WidgetCommand

/**
 * The agents as the program joins them: the real Koin modules, signed in
 * through the state handler, so that the client core connects to the cloud stand-in, which sends
 * each job's intent or action; the REST and TTS stand-ins answer behind them. The keyboard robot
 * records its presses, and the test plays the browser extension on the program's own BrowserSender.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class JoinedAgentsTest {
    private val cloudPort = ServerSocket(0).use { it.localPort }
    private val ttsPort = ServerSocket(0).use { it.localPort }
    private val cloudLog = CopyOnWriteArrayList<String>()
    private val pressed = LinkedBlockingQueue<Int>()
    private val toBrowser = LinkedBlockingQueue<String>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private lateinit var rest: RestStandIn
    private lateinit var cloud: Process
    private lateinit var tts: Process
    private lateinit var koin: Koin

    private fun standIn(script: String, port: Int, log: MutableList<String>? = null) =
        ProcessBuilder("python3", script, port.toString()).redirectErrorStream(true).start().also { process ->
            val lines = LinkedBlockingQueue<String>()
            thread(isDaemon = true) { process.inputStream.bufferedReader().lineSequence().forEach { log?.add(it); lines.put(it) } }
            lines.poll(10, TimeUnit.SECONDS)
        }

    /**
     * The keyboard: the presses the program makes, recorded instead of reaching the desktop.
     */
    private inner class RecordingRobot : Robot() {
        override fun keyPress(keycode: Int) = pressed.put(keycode)
        override fun keyRelease(keycode: Int) = Unit
        override fun delay(ms: Int) = Unit
    }

    @BeforeAll
    fun start() = runBlocking<Unit> {
        rest = RestStandIn(emptyMap())
        cloud = standIn("stubs/cloud/cloud_server.py", cloudPort, cloudLog)
        tts = standIn("stubs/tts/tts_server.py", ttsPort)
        System.setProperty("config.override.cloudUrl", "ws://localhost:$cloudPort")
        System.setProperty("config.override.ttsUrl", "http://localhost:$ttsPort")
        val dataDir = Files.createTempDirectory("data").toFile()
        File(dataDir, "mm-desktop-preferences.json").writeText("""{"region":"USA","locale":"en-US"}""")
        koin = startKoin { modules(startupModule, desktopAppModule, soloAppUiModule, module { single<Robot> { RecordingRobot() } }) }.koin
        koin.setProperty("datadir", dataDir.path)
        koin.setProperty("appname", "desktopapp")

        koin.get<StateHandler>().onTokenRefreshed(TokenData(rest.token("teacher"), "refresh", null))
        withTimeout(20_000) { koin.get<PrimaryClientCore>().connectionState.first { it.isSpaceContextAvailable() } }
        koin.get<PeerIdProvider>().attachNewPeer("dongle-1")
        koin.get<BrowserWebSocketConnectionStateFlow>().update(true)
        scope.launch { koin.get<BrowserSender>().dataFlow.collect { toBrowser.put(it) } }
    }

    @AfterAll
    fun stop() {
        scope.cancel()
        stopKoin()
        cloud.destroy()
        tts.destroy()
        rest.close()
        listOf("cloudUrl", "ttsUrl").forEach { System.clearProperty("config.override.$it") }
    }

    private fun type(line: String) = cloud.outputStream.run { write("$line\n".toByteArray()); flush() }

    private fun <T> CoroutineScope.next(flow: Flow<T>) = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(10_000) { flow.first() } }

    private fun browserGets(part: String) = generateSequence { toBrowser.poll(10, TimeUnit.SECONDS) }.first { part in it }

    @Test
    fun `signing in connects the core, which creates the space with every agent of the program`() {
        val created = cloudLog.first { it.startsWith("[SPACE_CREATE]") }
        val agents = created.substringAfter("agents: ").split(", ")
        assertTrue(agents.containsAll(koin.getAll<DesktopAppAgent>().map { it.agentName }))
        assertTrue(agents.containsAll(listOf("DesktopChatAgent", "ReminderAgent", "textToSpeech", "personality", "Help",
            "RoutineClientAgent", "UserGesturesAgent", "volume", "TranscriptionModeAgent", "Feedback", "Overlay")))
    }

    @Test
    fun `chat - CHATBOT start and stop and RENDER_CHAT reach the chat in the browser`() {
        koin.get<ChatHandler>().setContext(ChatContextPayload("chat-1", isOpen = true))
        type("""intent DesktopChatAgent CHATBOT {"chatbot_action": "start"}""")
        assertTrue(koin.get<StageConfig>().environmentConfig.chatUrl in browserGets("OPEN_CHAT"))
        type("""action DesktopChatAgent RENDER_CHAT {"responseType": "TEXT_RESPONSE"}""")
        browserGets("RENDER_CHAT")
        type("""intent DesktopChatAgent CHATBOT {"chatbot_action": "stop"}""")
        browserGets("CLOSE_CHAT")
    }

    @Test
    fun `reminders - SHOW_REMINDER shows a sticky reminder and CLOSE closes it`() = runBlocking<Unit> {
        val reminders = koin.get<ObserveReminderUseCase>()
        val shown = next(reminders.reminders)
        type("""action ReminderAgent SHOW_REMINDER {"text": "Water the plants", "reminderId": "7"}""")
        assertEquals(ReminderRequest("Water the plants", "REMINDER--7", null), shown.await())
        val closed = next(reminders.closeReminders)
        type("intent ReminderAgent CLOSE")
        assertEquals(ReminderCloseRequest(false), closed.await())
    }

    @Test
    fun `speech - SPEAK is shown and synthesized by the TTS service`() = runBlocking<Unit> {
        val shown = next(koin.get<ObserveTextToSpeechRequestUseCase>().textToSpeechRequests)
        type("""action textToSpeech SPEAK {"text": "Hello class"}""")
        assertEquals("Hello class", shown.await().text)
        val wav = koin.get<TextToSpeechRepository>().get("Hello class").data
        assertEquals("RIFF", String(wav, 0, 4))
        type("action textToSpeech INTERRUPT")
    }

    @Test
    fun `personality - SPEAK_TIME says the time of the asked place, SWITCH_LANGUAGE sets the language`() = runBlocking<Unit> {
        val spoken = next(koin.get<ObserveTextToSpeechRequestUseCase>().textToSpeechRequests)
        type("""intent personality SPEAK_TIME {"geo_entity": "Tokyo"}""")
        val month = ZonedDateTime.now(ZoneId.of("Asia/Tokyo")).month.getDisplayName(TextStyle.FULL, Locale.getDefault())
        assertTrue(spoken.await().text.endsWith(" of $month"))

        val localization = koin.get<LocalizationService>().localizationContextFlow
        val told = next(koin.get<ObserveFeedbackUseCase>().feedbackEvents)
        type("""action personality SWITCH_LANGUAGE {"locale": "es-ES"}""")
        assertEquals("es-US", withTimeout(10_000) { localization.first { it.locale.startsWith("es") } }.locale)
        assertTrue(told.await() is FeedbackEvent)
        type("""action personality SWITCH_LANGUAGE {"locale": "en-US"}""")
        withTimeout(10_000) { localization.first { it.locale == "en-US" } }
    }

    @Test
    fun `help - HELP opens the help page in the browser`() {
        type("intent Help HELP")
        browserGets(koin.get<StageConfig>().environmentConfig.helpUrl)
    }

    @Test
    fun `routines - SET_RCU_ROUTINE stores a shortcut and DELETE_RCU_ROUTINE removes it`() = runBlocking<Unit> {
        val shortcuts = koin.get<ShortcutDataDao>()
        type("""action RoutineClientAgent SET_RCU_ROUTINE {"actions": {"SHORTCUT_2": {"action": "OPEN_URL", "params": {"url": "https://a.example"}}}}""")
        withTimeout(10_000) { while ("a.example" !in shortcuts.get().actions[KeyCode.SHORTCUT_2]?.params.toString()) delay(50) }
        type("""action RoutineClientAgent DELETE_RCU_ROUTINE {"keyCodes": ["SHORTCUT_2"]}""")
        withTimeout(10_000) { while (KeyCode.SHORTCUT_2 in shortcuts.get().actions) delay(50) }
    }

    @Test
    fun `gestures - LOCK_SCREEN and TAKE_SCREENSHOT press the desktop's keys, and the remote's arrows and BACK become the desktop's keys`() = runBlocking<Unit> {
        pressed.clear()
        type("intent UserGesturesAgent LOCK_SCREEN")
        assertEquals(listOf(VK_WINDOWS, VK_L), listOf(pressed.poll(10, TimeUnit.SECONDS), pressed.poll(10, TimeUnit.SECONDS)))
        type("action UserGesturesAgent TAKE_SCREENSHOT")
        assertEquals(VK_PRINTSCREEN, pressed.poll(10, TimeUnit.SECONDS))
        koin.get<KeyEventDispatcher>().dispatch(KeyEvent(Down, KeyCode.LEFT))
        assertEquals(VK_LEFT, pressed.poll(10, TimeUnit.SECONDS))
        koin.get<KeyEventDispatcher>().dispatch(KeyEvent(Down, KeyCode.BACK))
        assertEquals(VK_ESCAPE, pressed.poll(10, TimeUnit.SECONDS))
    }

    @Test
    fun `volume - ADJUST_VOLUME sets the system volume`() = runBlocking<Unit> {
        type("""intent volume ADJUST_VOLUME {"volume_control": "set", "operator": "to", "percent": 30}""")
        val volume = koin.get<NativeVolumeController>()
        withTimeout(10_000) { while (volume.getSystemVolume() != 0.3f) delay(50) }
        type("""intent volume MUTE {"mute_direction": "mute"}""")
    }

    @Test
    fun `transcription mode - a long press on CHAT starts notes, and the transcripts go to the class session`() = runBlocking<Unit> {
        val agent = koin.getAll<DesktopAppAgent>().single { KeyCode.CHAT in it.managedLongPressKeyCodes || it is TranscriptionModeAgent }
        agent.handleLongPressEvent(KeyEvent(Down, KeyCode.CHAT))
        assertTrue(koin.get<ObserveTranscriptionModeUseCase>().isInNotesTranscriptionMode())

        type("say today we learn fractions")
        val session = koin.get<PrimaryClientCore>().create(AudioFormat(16_000, 16, 1, AudioEncoding.LINEAR16, ByteOrder.LITTLE_ENDIAN, "en-US"))
        withTimeout(10_000) { while (runCatching { session.open() }.isFailure) delay(100) }
        repeat(3) { session.send(ByteArray(3200)) }
        session.close()

        val client = koin.get<NortadorRestServicesClient>()
        val activities = withTimeout(10_000) {
            var found = emptyList<Map<String, String>>()
            while (found.isEmpty()) {
                delay(100)
                found = runCatching {
                    val id = client.makeGetRequestRelaxed<Map<String, String>>("sessions/state/active")["id"]
                    client.makeGetRequestRelaxed<List<Map<String, String>>>("sessions/$id/activities")
                }.getOrDefault(emptyList())
            }
            found
        }
        assertEquals("Classnotes", activities.single()["type"])
        agent.handleLongPressEvent(KeyEvent(Down, KeyCode.CHAT))
    }

    @Test
    fun `feedback and overlay - a thumb up is posted as feedback, NORTADOR_OVERLAY opens the widget`() = runBlocking<Unit> {
        koin.get<ChatHandler>().setContext(ChatContextPayload("chat-1", isOpen = false))
        val told = next(koin.get<ObserveFeedbackUseCase>().feedbackEvents)
        koin.getAll<DesktopAppAgent>().single { it is FeedbackAgent }.handleKeyEvent(KeyEvent(Up, KeyCode.THUMBS_UP))
        told.await()
        assertTrue(File(rest.dataDir, "feedback.jsonl").readText().contains("POSITIVE"))

        val command = next(koin.get<ObserveWidgetCommandsUseCase>().commandFlow)
        type("""intent Overlay NORTADOR_OVERLAY {"overlay_direction": "open"}""")
        assertEquals(WidgetCommand.OPEN_NORTADOR, command.await())
    }

    @Test
    fun `a place the location service does not know shows the location error`() = runBlocking<Unit> {
        val shown = next(koin.get<ObserveCoreRenderRequestsUseCase>().coreRenderRequests.filterIsInstance<RenderAlert>())
        type("""intent personality SPEAK_TIME {"geo_entity": "the moon"}""")
        assertEquals(Strings.PERSONALITY_AGENT_LOCATION_API_ERROR, shown.await().title)
    }

    @Test
    fun `without a licence the remote's restricted keys reach no agent`() = runBlocking<Unit> {
        val propagated = next(koin.get<KeyEventProcessor>().keyEventPropagator)
        koin.get<KeyEventDispatcher>().dispatch(KeyEvent(Up, KeyCode.SHORTCUT_1))
        assertEquals(KeyCode.IGNORED, propagated.await().keyCode)
    }
}
