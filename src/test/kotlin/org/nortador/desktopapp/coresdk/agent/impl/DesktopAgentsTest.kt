package org.nortador.desktopapp.coresdk.agent.impl

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.util.Locale
import java.util.TimeZone
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.nortador.agent.ActionImpl
import org.nortador.agent.IntentImpl
import org.nortador.agent.KeyEventAction
import org.nortador.agent.model.Action
import org.nortador.core.spacecontextservice.model.LocalizationContext
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.agent.BrowserContext
import org.nortador.desktopapp.coresdk.agent.InternalBrowserAgent
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.personality.GetDateTimeUtterance
import org.nortador.desktopapp.service.ShortcutService
import org.nortador.desktopapp.service.localization.LocalizationService
import org.nortador.desktopapp.storage.ShortcutData
import org.nortador.desktopapp.view.wrapper.DesktopWrapper
import org.nortador.sharedui.fxviews.models.WidgetState
import org.nortador.sharedui.regionselection.Region
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.viewmodels.usecases.ObserveWidgetState
import org.nortador.sharedui.viewmodels.usecases.ReminderRequest

class DesktopAgentsTest {
    private val config = StageConfig(1.minutes, Region.UK)
    private val context = RecordingContext()

    @Test
    fun `SHOW_REMINDER becomes a sticky reminder and CLOSE closes one or all of them`() = runBlocking<Unit> {
        val agent = ReminderAgent()
        val reminder = async(start = CoroutineStart.UNDISPATCHED) { agent.reminders.first() }
        agent.handleAction(ActionImpl("SHOW_REMINDER", buildJsonObject { put("text", "Water the plants"); put("reminderId", "7") }), context)
        assertEquals(ReminderRequest("Water the plants", "REMINDER--7", null), reminder.await())

        val closes = async(start = CoroutineStart.UNDISPATCHED) { agent.closeReminders.take(2).toList() }
        agent.handleIntent(IntentImpl("CLOSE", "close the reminder"), context)
        agent.handleIntent(IntentImpl("CLOSE", "close all reminders"), context)
        assertEquals(listOf(false, true), closes.await().map { it.all })

        assertThrows<IllegalArgumentException> { agent.handleAction(ActionImpl("SHOW_REMINDER", buildJsonObject { put("reminderId", "8") }), context) }
        assertThrows<UnsupportedOperationException> { agent.handleAction(ActionImpl("SNOOZE"), context) }
    }

    @Test
    fun `HELP and TEACHER_GUIDE open the help page through the browser extension`() = runBlocking<Unit> {
        val opened = mutableListOf<Action>()
        val agent = HelpAgent(config, object : InternalBrowserAgent {
            override suspend fun handleInternalAction(action: Action, forceSend: Boolean) {
                opened += action
            }

            override suspend fun sendMessageToCloud(message: String) = Unit
            override fun publishContext(deserializedContext: List<BrowserContext>) = Unit
        }, restClient(config), object : DesktopWrapper {
            override fun setQuitStrategy() = Unit
            override fun browse(uri: URI) = error("the help page opens in the extension")
        })
        agent.handleIntent(IntentImpl("HELP", "help"), context)
        agent.handleIntent(IntentImpl("TEACHER_GUIDE", "teacher guide", buildJsonObject { put("content", "") }), context)
        assertEquals(List(2) { config.environmentConfig.helpUrl }, opened.map { it.params!!["url"].toString().trim('"') })
        assertThrows<UnsupportedOperationException> { agent.handleIntent(IntentImpl("HELP_ME_NOW", ""), context) }
    }

    @Test
    fun `SPEAK_TIME says the time of the asked place, from the location service, and SWITCH_LANGUAGE sets the locale`() = runBlocking<Unit> {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/location/timezone") { exchange ->
            val zone = if (exchange.requestURI.query == "text=Tokyo") "Asia/Tokyo" else "Nowhere/Nothing"
            val body = """{"timezone":"$zone"}""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        System.setProperty("config.override.nortadorRestServicesUrl", "http://127.0.0.1:${server.address.port}")
        val locales = mutableListOf<Pair<Locale, String>>()
        try {
            val agent = PersonalityAgent(GetDateTimeUtterance { zone -> "time in ${zone!!.id}" }, restClient(StageConfig(1.minutes, Region.UK)), object : LocalizationService {
                override val localizationContextFlow = MutableStateFlow(LocalizationContext())
                override suspend fun setLocale() = Unit
                override fun setLocale(newLocale: Locale, requestId: String) {
                    locales += newLocale to requestId
                }

                override fun setRegion(newRegion: Region) = Unit
                override fun getRegion() = Region.UK
                override fun setRegionAndLocale(region: Region) = Unit
                override fun setLocaleForResources() = Unit
            })
            agent.handleIntent(IntentImpl("SPEAK_TIME", "what time is it"), context)
            agent.handleIntent(IntentImpl("SPEAK_TIME", "what time is it in Tokyo", buildJsonObject { put("geo_entity", "Tokyo") }), context)
            assertEquals(listOf("time in ${TimeZone.getDefault().id}", "time in Asia/Tokyo"), context.spoken)
            agent.handleIntent(IntentImpl("SPEAK_TIME", "what time is it on the moon", buildJsonObject { put("geo_entity", "moon") }), context)
            assertEquals(listOf<String?>(Strings.PERSONALITY_AGENT_LOCATION_API_ERROR), context.errors)

            agent.handleAction(ActionImpl("SWITCH_LANGUAGE", buildJsonObject { put("locale", "es-ES"); put("other", 1) }), context)
            assertEquals(listOf(Locale.forLanguageTag("es-ES") to context.requestId), locales)
            assertThrows<UnsupportedOperationException> { agent.handleAction(ActionImpl("SWITCH_LANGUAGE"), context) }
        } finally {
            System.clearProperty("config.override.nortadorRestServicesUrl")
            server.stop(0)
        }
    }

    @Test
    fun `routines are set, deleted and run from the shortcut keys, and a repeated press is dampened`() = runBlocking<Unit> {
        val calls = mutableListOf<String>()
        val agent = RoutineClientAgent(object : ShortcutService {
            override fun onRefresh() = Unit
            override suspend fun onLogout() = Unit
            override suspend fun update(updatedShortcuts: ShortcutData) { calls += "update ${updatedShortcuts.actions.keys}" }
            override suspend fun delete(deletedShortcuts: List<KeyCode>) { calls += "delete $deletedShortcuts" }
            override suspend fun execute(shortcut: KeyCode) { calls += "execute $shortcut" }
            override fun isAvailable(shortcut: KeyCode) = false
            override suspend fun processPreviousTranscription(requestId: String) { calls += "previous $requestId" }
        }, config)
        val routine = Json.parseToJsonElement("""{"actions":{"SHORTCUT_1":{"agent":"BrowserAgent","action":"OPEN_URL","params":{"url":"https://a.example"}}},"extra":true}""").jsonObject
        agent.handleAction(ActionImpl("SET_RCU_ROUTINE", routine), context)
        agent.handleAction(ActionImpl("DELETE_RCU_ROUTINE", buildJsonObject { put("keyCodes", Json.parseToJsonElement("""["SHORTCUT_2"]""")) }), context)
        agent.handleIntent(IntentImpl("LAST_COMMAND_AS_SHORTCUT", "save that as a shortcut"), context)
        agent.handleKeyEvent(KeyEvent(KeyEventAction.Down, KeyCode.SHORTCUT_3))
        agent.handleKeyEvent(KeyEvent(KeyEventAction.Up, KeyCode.SHORTCUT_3))
        agent.handleKeyEvent(KeyEvent(KeyEventAction.Up, KeyCode.SHORTCUT_3))
        assertEquals(listOf("update [SHORTCUT_1]", "delete [SHORTCUT_2]", "previous request-1", "execute SHORTCUT_3"), calls)
        assertThrows<UnsupportedOperationException> { agent.handleAction(ActionImpl("SET_RCU_ROUTINE"), context) }
    }

    @Test
    fun `gestures lock the screen, show mission control, take screenshots and turn remote keys into keyboard keys`() = runBlocking<Unit> {
        val keyboard = FakeKeyboard()
        val widget = MutableStateFlow(WidgetState(isTimerVisible = false, isToolbarVisible = false))
        val agent = UserGesturesAgent(keyboard, config, OS.Linux, lazy { object : ObserveWidgetState { override val widgetState = widget } })
        listOf("LOCK_SCREEN", "FREEZE_SCREEN", "MISSION_CONTROL").forEach { agent.handleIntent(IntentImpl(it, ""), context) }
        agent.handleAction(ActionImpl("TAKE_SCREENSHOT"), context)
        assertEquals(listOf("lockScreen", "lockScreen", "missionControl", "takeScreenshot"), keyboard.pressed)

        keyboard.pressed.clear()
        val hidden = async(start = CoroutineStart.UNDISPATCHED) { agent.hideFlow.first() }
        agent.handleKeyEvent(KeyEvent(KeyEventAction.Down, KeyCode.BACK))
        hidden.await()
        agent.handleKeyEvent(KeyEvent(KeyEventAction.Down, KeyCode.LEFT))
        agent.handleKeyEvent(KeyEvent(KeyEventAction.Up, KeyCode.MISSION_CONTROL))
        assertEquals(listOf("key 27", "key 37", "missionControl"), keyboard.pressed)
        assertThrows<UnsupportedOperationException> { agent.handleIntent(IntentImpl("SHUT_DOWN", ""), context) }
    }
}
