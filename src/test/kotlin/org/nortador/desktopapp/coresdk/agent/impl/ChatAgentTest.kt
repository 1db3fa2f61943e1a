package org.nortador.desktopapp.coresdk.agent.impl

import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.nortador.agent.ActionImpl
import org.nortador.agent.IntentImpl
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.chat.ChatContextPayload
import org.nortador.desktopapp.dataplatform.DataPlatformEvents
import org.nortador.desktopapp.http.BrowserConnectionState
import org.nortador.desktopapp.http.BrowserSender
import org.nortador.desktopapp.service.browser.BrowserApplicationService
import org.nortador.desktopapp.storage.BrowserApplicationConfig
import org.nortador.desktopapp.storage.BrowserType
import org.nortador.desktopapp.service.rcu.DeviceSpecs
import org.nortador.desktopapp.texttospeech.TextToSpeechPlayer
import org.nortador.sharedui.regionselection.Region

class ChatAgentTest {
    private val sent = MutableStateFlow(listOf<String>())
    private val connected = MutableStateFlow(true)
    private val opened = mutableListOf<Boolean>()
    private var browserLaunches = 0
    private val config = StageConfig(1.minutes, Region.UK)
    private val agent = ChatAgent(
        config,
        object : BrowserSender {
            override val dataFlow: SharedFlow<String> = MutableSharedFlow()
            override suspend fun sendToBrowser(content: String) {
                sent.value += content
            }

            override suspend fun sendPendingMessages() = Unit
        },
        object : BrowserApplicationService {
            override suspend fun openBrowserApplication() { browserLaunches++ }
            override suspend fun openBrowserApplication(url: String?) = Unit
            override suspend fun updateBrowserApplicationConfig() = Unit
            override fun getBrowserApplicationConfig() = BrowserApplicationConfig(BrowserType.UNDEFINED, null)
        },
        object : BrowserConnectionState { override val connectionState = connected },
        restClient(config),
        object : TextToSpeechPlayer {
            override val isPlaying = false
            override suspend fun play(text: String) = Unit
            override suspend fun interrupt() = Unit
        },
        object : DataPlatformEvents {
            override fun chatMuted(muted: Boolean) = Unit
            override fun chatOpened(isOpen: Boolean) {
                opened += isOpen
            }

            override fun dongleSpecs(specs: DeviceSpecs) = Unit
            override fun remoteSpecs(specs: DeviceSpecs) = Unit
        },
    )

    private fun chatbot(action: String) = runBlocking<Unit> {
        agent.handleIntent(IntentImpl("CHATBOT", "chat", buildJsonObject { put("chatbot_action", action) }), RecordingContext())
    }

    private fun renderChat(type: String) = runBlocking<Unit> {
        agent.handleAction(ActionImpl("RENDER_CHAT", buildJsonObject { put("responseType", type); put("text", "hi") }), RecordingContext())
    }

    private fun awaitSent(count: Int) = runBlocking<Unit> {
        repeat(100) { if (sent.value.size >= count) return@runBlocking else Thread.sleep(20) }
    }

    @Test
    fun `CHATBOT start and stop move the open chat page and RENDER_CHAT reaches it`() {
        agent.setContext(ChatContextPayload("session-1", isOpen = true))
        assertTrue(agent.agentContext.value.toString().contains("\"isOpen\":true"))
        chatbot("start")
        assertTrue(sent.value.last().contains("\"OPEN_CHAT\"") && sent.value.last().contains(config.environmentConfig.chatUrl))
        chatbot("stop")
        assertTrue(sent.value.last().contains("\"CLOSE_CHAT\""))
        assertEquals(listOf(true, false), opened)

        renderChat("TEXT_RESPONSE")
        awaitSent(3)
        assertTrue(sent.value.last().contains("\"RENDER_CHAT\""))
    }

    private fun awaitClosed() = runBlocking { withTimeoutOrNull(2.seconds) { agent.isOpen.first { !it } } }

    @Test
    fun `an open chat counts as closed once the extension disconnects`() {
        agent.setContext(ChatContextPayload("session-1", isOpen = true))
        renderChat("TEXT_RESPONSE")
        awaitSent(1)
        assertEquals(1, sent.value.size)

        connected.value = false
        awaitClosed()
        assertFalse(agent.isOpen.value)
    }

    @Test
    fun `a stop request while the extension is disconnected neither opens the chat nor launches the browser`() {
        agent.setContext(ChatContextPayload("session-1", isOpen = true))
        connected.value = false
        awaitClosed()
        agent.setContext(ChatContextPayload("session-1", isOpen = true))

        chatbot("stop")
        assertEquals(0, browserLaunches)
        assertTrue(opened.isEmpty())

        connected.value = true
        renderChat("TEXT_RESPONSE")
        awaitSent(1)
        assertTrue(sent.value.single().contains("\"RENDER_CHAT\""))
    }

    @Test
    fun `chat output waits for the extension to connect, and an unknown response type is refused`() {
        connected.value = false
        renderChat("ANSWER_RESPONSE")
        Thread.sleep(200)
        assertTrue(sent.value.isEmpty())
        connected.value = true
        awaitSent(1)
        assertTrue(sent.value.single().contains("ANSWER_RESPONSE"))
        assertThrows<IllegalArgumentException> { renderChat("SHOUT") }
    }
}
