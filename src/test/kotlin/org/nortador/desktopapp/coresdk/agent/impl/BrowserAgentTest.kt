package org.nortador.desktopapp.coresdk.agent.impl

import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.nortador.agent.IntentImpl
import org.nortador.agent.KeyEventAction
import org.nortador.agent.model.AgentOperation
import org.nortador.agent.model.Identity
import org.nortador.agent.model.Intent
import org.nortador.agent.model.Message
import org.nortador.agent.model.RequestContext
import org.nortador.core.webagentrouter.IntentChainImpl
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.agent.BrowserContext
import org.nortador.desktopapp.coresdk.agent.BrowserInternalContext
import org.nortador.desktopapp.coresdk.agent.BrowserTab
import org.nortador.desktopapp.coresdk.agent.buildOpenUrlAction
import org.nortador.desktopapp.coresdk.agent.impl.messagehandler.CloseTabsIntentHandler
import org.nortador.desktopapp.coresdk.agent.impl.messagehandler.NavigateTabIntentHandler
import org.nortador.desktopapp.coresdk.agent.impl.messagehandler.OpenBookmarkIntentHandler
import org.nortador.desktopapp.coresdk.agent.impl.messagehandler.OpenIntentHandler
import org.nortador.desktopapp.coresdk.agent.impl.messagehandler.ScrollIntentHandler
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.desktopapp.http.BrowserConnectionState
import org.nortador.desktopapp.http.BrowserSender
import org.nortador.desktopapp.service.SearchService
import org.nortador.sharedui.regionselection.Region
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.viewmodels.usecases.ObserveTranscriptionRenderUseCase
import org.nortador.sharedui.viewmodels.usecases.TranscriptionModeRenderError
import org.nortador.sharedui.viewmodels.usecases.TranscriptionModeRenderEvent

class BrowserAgentTest {
    private val sent = mutableListOf<String>()
    private val connected = MutableStateFlow(true)
    private val sender = object : BrowserSender {
        override val dataFlow: SharedFlow<String> = MutableSharedFlow()
        override suspend fun sendToBrowser(content: String) {
            sent += content
        }

        override suspend fun sendPendingMessages() = Unit
    }
    private val search = object : SearchService {
        override suspend fun openUrl(term: String) = if (term == "news") "https://news.example" else ""
        override suspend fun searchTab(term: String, data: String) =
            Json.decodeFromString<List<BrowserTab>>(data).filter { it.title.contains(term, true) }.map { it.tabId }

        override suspend fun searchUrl(term: String, site: String?, type: String?) = error("not used")
        override suspend fun searchBookmark(term: String, data: String) = error("not used")
        override suspend fun searchWeather(location: String?, day: String?) = error("not used")
    }
    private val render = object : ObserveTranscriptionRenderUseCase {
        override val events = MutableSharedFlow<TranscriptionModeRenderEvent>()
        override val errors = MutableSharedFlow<TranscriptionModeRenderError>()
        override fun publishEvent(renderEvent: TranscriptionModeRenderEvent) = Unit
    }
    private val keyboard = FakeKeyboard()
    private val config = StageConfig(1.minutes, Region.UK)
    private val agent = BrowserAgent(
        sender, FakeDeviceData(), object : BrowserConnectionState { override val connectionState = connected },
        setOf(OpenIntentHandler(search), CloseTabsIntentHandler(search), NavigateTabIntentHandler(search), ScrollIntentHandler(), OpenBookmarkIntentHandler()),
        config, restClient(config), lazy { FakeUserTranscription() }, lazy { FakeTranscriptionMode() }, lazy { render }, keyboard,
    )

    private fun intent(name: String, params: JsonObject? = null): RecordingContext = RecordingContext().also { context ->
        val message = Message("web/${BrowserAgent.NAME}/1.0.0", AgentOperation(RequestContext(Identity(), emptyMap(), context.requestId), Intent(name, "", params)))
        runBlocking { agent.onIntent(IntentImpl(name, "", params), IntentChainImpl(message, agent, context, context)) }
    }

    private fun tab(id: Int, title: String, active: Boolean) = BrowserTab(active, "web", title, id, "1.0.0", "https://$id.example", true)

    @Test
    fun `OPEN_URL opens the url or the named site in the browser, and an unknown site is blocked`() {
        assertEquals(listOf(buildOpenUrlAction("https://a.example").let { it.action to it.params }),
            intent("OPEN_URL", buildJsonObject { put("url", "https://a.example") }).actions)
        assertEquals("https://news.example", intent("OPEN_URL", buildJsonObject { put("key", "news") }).actions.single().second!!["url"]!!.jsonPrimitive.content)
        val unknown = intent("OPEN_URL", buildJsonObject { put("key", "nowhere") })
        assertEquals(listOf<String?>(Strings.OPEN_INTENT_HANDLER_BLOCKED_SITE_NOT_FOUND), unknown.blocked)
        assertTrue(unknown.actions.isEmpty())
        assertThrows<IllegalArgumentException> { intent("OPEN") }
    }

    @Test
    fun `tab intents need the extension's context and act on its tabs`() {
        assertEquals(listOf<String?>(Strings.BROWSER_AGENT_ERROR_UNAVAILABLE), intent("CLOSE_CURRENT_TAB").errors)

        agent.publishContext(listOf(BrowserContext(BrowserAgent.NAME, "1.0.0",
            BrowserInternalContext(focus = true, tabs = listOf(tab(1, "Mail", true), tab(2, "News today", false), tab(3, "News", false))))))
        assertEquals("[1]", intent("CLOSE_CURRENT_TAB").actions.single().second!!["tabIds"].toString())
        assertEquals("[1,2,3]", intent("CLOSE_ALL_TABS").actions.single().second!!["tabIds"].toString())
        assertEquals("2", intent("NAVIGATE_TAB", buildJsonObject { put("tab_direction", "next") }).actions.single().second!!["tabId"].toString())
        assertEquals(listOf<String?>(Strings.CLOSE_TABS_INTENT_HANDLER_BLOCKED_TAB_NOT_FOUND),
            intent("NAVIGATE_TAB", buildJsonObject { put("tab_direction", "previous") }).blocked)
        val named = intent("CLOSE_NAMED_TAB", buildJsonObject { put("key", "news") })
        assertEquals(listOf<String?>(Strings.CLOSE_TABS_INTENT_HANDLER_BLOCKED_SELECT_TAB), named.blocked)
        assertEquals(listOf("[2]", "[3]"), named.choices.map { it.second!!["tabIds"]!!.jsonArray.toString() })
    }

    @Test
    fun `intents without a local handler go on to the extension`() {
        intent("OPEN_BOOKMARK", buildJsonObject { put("key", "docs") }).also { assertEquals("OPEN_BOOKMARK", it.actions.single().first) }
        intent("GIVE_WEATHER")
        assertTrue(sent.single().contains("\"GIVE_WEATHER\""))
    }

    @Test
    fun `internal actions reach the extension only while it is connected, unless forced`() = runBlocking<Unit> {
        connected.value = false
        agent.handleInternalAction(buildOpenUrlAction("https://help.example"))
        assertTrue(sent.isEmpty())
        agent.handleInternalAction(buildOpenUrlAction("https://help.example"), forceSend = true)
        assertTrue(sent.single().contains("https://help.example"))
    }

    @Test
    fun `remote keys scroll and select here unless the tab handles them, other keys go to the extension`() = runBlocking<Unit> {
        agent.handleKeyEvent(KeyEvent(KeyEventAction.Down, KeyCode.UP))
        agent.handleKeyEvent(KeyEvent(KeyEventAction.Down, KeyCode.SELECT))
        agent.handleKeyEvent(KeyEvent(KeyEventAction.Up, KeyCode.DOWN))
        assertEquals(listOf("scrollUp", "key ${java.awt.event.KeyEvent.VK_SPACE}"), keyboard.pressed)
        agent.handleKeyEvent(KeyEvent(KeyEventAction.Down, KeyCode.LEFT))
        assertTrue(sent.single().contains("\"keyCode\":\"LEFT\""))
    }
}
