package org.nortador.desktopapp.coresdk.agent.impl

import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.nortador.agent.ActionImpl
import org.nortador.agent.IntentImpl
import org.nortador.agent.KeyEventAction
import org.nortador.common.coroutines.DefaultDispatcherProvider
import org.nortador.desktopapp.coresdk.agent.BrowserContext
import org.nortador.desktopapp.coresdk.agent.BrowserInternalContext
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.desktopapp.state.AnnotationsOverlayStateImpl
import org.nortador.desktopapp.state.SpotlightOverlayStateImpl
import org.nortador.sharedui.dice.domain.DiceResult
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.viewmodels.usecases.ChangeAnnotationsPenColorUseCase
import org.nortador.sharedui.viewmodels.usecases.ChangeAnnotationsToolUseCase
import org.nortador.sharedui.viewmodels.usecases.ClearAnnotationsUseCase
import org.nortador.sharedui.viewmodels.usecases.HideAnnotationsUseCase
import org.nortador.sharedui.viewmodels.usecases.HideDiceUseCase
import org.nortador.sharedui.viewmodels.usecases.HideSpotlightUseCase
import org.nortador.sharedui.viewmodels.usecases.ShowAnnotationsUseCase
import org.nortador.sharedui.viewmodels.usecases.ShowDiceUseCase
import org.nortador.sharedui.viewmodels.usecases.ShowSpotlightUseCase
import org.nortador.sharedui.viewmodels.usecases.UndoAnnotationsUseCase
import org.nortador.sharedui.viewmodels.usecases.UndoSpotlightUseCase
import org.nortador.timers.ResourcesProvider
import org.nortador.timers.SoundEffectPlayer
import org.nortador.timers.domain.ExtendedTimersBL
import org.nortador.timers.domain.TickerFactory

class OverlayAgentsTest {
    private val calls = mutableListOf<String>()
    private val context = RecordingContext()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @AfterEach
    fun stop() = scope.cancel()

    private fun annotations(vararg flags: String) = AnnotationsAgent(
        ShowAnnotationsUseCase { calls += "show" }, HideAnnotationsUseCase { calls += "hide" },
        UndoAnnotationsUseCase { calls += "undo" }, ClearAnnotationsUseCase { calls += "clear" },
        ChangeAnnotationsPenColorUseCase { calls += "color $it" }, ChangeAnnotationsToolUseCase { calls += "tool $it" },
        remoteConfig(*flags),
    )

    @Test
    fun `annotations open with the feature on, take colours and tools by name, and BACK undoes`() = runBlocking<Unit> {
        val agent = annotations("annotations")
        agent.handleIntent(IntentImpl("OPEN", "annotate"), context)
        agent.handleIntent(IntentImpl("CHANGE_COLOR", "", buildJsonObject { put("color", "Blue") }), context)
        agent.handleIntent(IntentImpl("CHANGE_TOOL_ANNOTATIONS", "", buildJsonObject { put("annotation_pen_tool", "circle") }), context)
        agent.handleKeyEvent(KeyEvent(KeyEventAction.Up, KeyCode.BACK))
        agent.handleIntent(IntentImpl("CLEAR_ANNOTATIONS", ""), context)
        agent.handleIntent(IntentImpl("CLOSE", ""), context)
        assertEquals(listOf("show", "color BLUE", "tool Ellipse", "undo", "clear", "hide"), calls)

        agent.handleIntent(IntentImpl("CHANGE_COLOR", "", buildJsonObject { put("color", "sparkly") }), context)
        agent.handleIntent(IntentImpl("CHANGE_TOOL_ANNOTATIONS", "", buildJsonObject { put("annotation_pen_tool", "hammer") }), context)
        assertEquals(listOf<String?>(Strings.UNKNOWN_COLOR, Strings.UNKNOWN_TOOL), context.errors)

        calls.clear()
        val off = annotations()
        assertThrows<UnsupportedOperationException> { off.handleIntent(IntentImpl("OPEN", "annotate"), context) }
        off.handleKeyEvent(KeyEvent(KeyEventAction.Up, KeyCode.BACK))
        assertTrue(calls.isEmpty())
    }

    @Test
    fun `spotlight opens with the feature on, closes, and BACK undoes the last region`() = runBlocking<Unit> {
        fun spotlight(vararg flags: String) = SpotlightAgent(ShowSpotlightUseCase { calls += "show" }, HideSpotlightUseCase { calls += "hide" },
            UndoSpotlightUseCase { calls += "undo" }, remoteConfig(*flags))
        val agent = spotlight("spotlight")
        agent.handleIntent(IntentImpl("OPEN", "spotlight"), context)
        agent.handleKeyEvent(KeyEvent(KeyEventAction.Up, KeyCode.BACK))
        agent.handleIntent(IntentImpl("CLOSE", ""), context)
        assertEquals(listOf("show", "undo", "hide"), calls)
        assertThrows<UnsupportedOperationException> { spotlight().handleIntent(IntentImpl("OPEN", "spotlight"), context) }
    }

    @Test
    fun `dice show the rolled results and hide on CLOSE, with the feature on`() = runBlocking<Unit> {
        val shown = mutableListOf<List<DiceResult>>()
        fun dice(vararg flags: String) = DiceAgent(ShowDiceUseCase { shown += it }, HideDiceUseCase { calls += "hide" }, remoteConfig(*flags),
            DefaultDispatcherProvider(), Json { configureDiceAgentJson(this) })
        val agent = dice("dice")
        agent.handleAction(ActionImpl("SHOW_DICE", Json.parseToJsonElement("""{"results":[{"sides":6,"result":4,"roll":1},{"sides":20,"result":17}]}""").jsonObject), context)
        agent.handleIntent(IntentImpl("CLOSE", "close the dice"), context)
        assertEquals(listOf(listOf(DiceResult(6, 4), DiceResult(20, 17))), shown)
        assertEquals(listOf("hide"), calls)
        assertThrows<UnsupportedOperationException> { agent.handleAction(ActionImpl("SHOW_DICE"), context) }
        assertThrows<UnsupportedOperationException> { dice().handleIntent(IntentImpl("CLOSE", ""), context) }
    }

    @Test
    fun `the focused agent follows the overlays first, then the browser context, and versions follow the context`() = runBlocking<Unit> {
        val annotations = AnnotationsOverlayStateImpl()
        val spotlight = SpotlightOverlayStateImpl()
        val timers = silentTimers(scope)
        val reminder = ReminderAgent()
        val repository = AgentRepositoryImpl(listOf(reminder), annotations, spotlight, timers, scope)
        suspend fun focused(expected: String?) = withTimeout(5_000) {
            while (repository.foregroundAgentStream.value.focused != expected) delay(10)
        }

        spotlight.setVisibility(true)
        focused("Spotlight")
        annotations.setVisibility(true)
        focused("Annotations")
        annotations.setVisibility(false)
        spotlight.setVisibility(false)
        focused(null)

        repository.updateAgentData(listOf(BrowserContext("BrowserAgent", "2.0.0", BrowserInternalContext(focus = true, tabs = emptyList()))))
        focused("BrowserAgent")
        repository.updateAgentData(listOf(BrowserContext("ReminderAgent", "1.2.0", BrowserInternalContext(focus = false, tabs = emptyList()))))
        assertEquals("1.2.0", repository.agentStream.value.single().agentVersion)
    }

    @Test
    fun `an agent that loses the focus is listed again among the other agents`() = runBlocking<Unit> {
        val spotlight = SpotlightOverlayStateImpl()
        val repository = AgentRepositoryImpl(listOf(ReminderAgent()), AnnotationsOverlayStateImpl(), spotlight, silentTimers(scope), scope)
        suspend fun focused(expected: String?) = withTimeout(5_000) {
            while (repository.foregroundAgentStream.value.focused != expected) delay(10)
        }
        fun reminder(focus: Boolean) = repository.updateAgentData(listOf(BrowserContext("ReminderAgent", "1.0.0", BrowserInternalContext(focus, tabs = emptyList()))))

        reminder(focus = true)
        focused("ReminderAgent")
        reminder(focus = false)
        focused(null)
        assertEquals(setOf("ReminderAgent"), repository.foregroundAgentStream.value.other)

        reminder(focus = true)
        focused("ReminderAgent")
        spotlight.setVisibility(true)
        focused("Spotlight")
        assertEquals(setOf("ReminderAgent"), repository.foregroundAgentStream.value.other)
    }
}

/** The timers' logic with blank texts and a player that never plays, for agents that only ask whether a timer rings. */
internal fun silentTimers(scope: CoroutineScope) = ExtendedTimersBL(TickerFactory(scope), object : ResourcesProvider {
    override val whichTimer = ""; override val missingDuration = ""; override val alreadyShown = ""
    override val alreadyHide = ""; override val alreadyRunning = ""; override val alreadyPaused = ""
    override val errorMultipleTimers = ""; override val errorTooLong = ""; override val bathroom = ""
    override val snack = ""; override val focus = ""
}, object : SoundEffectPlayer {
    override val isPlaying = MutableStateFlow(false)
    override fun play() = Unit
    override fun stop() = Unit
}, scope)
