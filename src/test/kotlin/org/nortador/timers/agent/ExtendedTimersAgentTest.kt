package org.nortador.timers.agent

import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.nortador.agent.ActionContext
import org.nortador.agent.ActionDispatcher
import org.nortador.agent.ActionImpl
import org.nortador.agent.IntentContext
import org.nortador.agent.IntentImpl
import org.nortador.agent.RecommendationsBuilder
import org.nortador.timers.AlertSystem
import org.nortador.timers.OrdinalUtils
import org.nortador.timers.ResourcesProvider
import org.nortador.timers.SoundEffectPlayer
import org.nortador.timers.domain.ExtendedTimersBL
import org.nortador.timers.domain.TickerFactory
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ExtendedTimersAgentTest {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val alerts = mutableListOf<String>()
    private val offered = mutableListOf<Triple<String, String, JsonObject?>>()
    private var requests = 0

    private val resources = object : ResourcesProvider {
        override val whichTimer = "whichTimer"
        override val missingDuration = "missingDuration"
        override val alreadyShown = "alreadyShown"
        override val alreadyHide = "alreadyHide"
        override val alreadyRunning = "alreadyRunning"
        override val alreadyPaused = "alreadyPaused"
        override val errorMultipleTimers = "errorMultipleTimers"
        override val errorTooLong = "errorTooLong"
        override val bathroom = "bathroom"
        override val snack = "snack"
        override val focus = "focus"
    }
    private val player = object : SoundEffectPlayer {
        override val isPlaying = MutableStateFlow(false)
        override fun play() { isPlaying.value = true }
        override fun stop() { isPlaying.value = false }
    }
    private val alertSystem = object : AlertSystem {
        override suspend fun intentBlocked(message: String, intentContext: IntentContext) { alerts += message }
    }
    private val bl = ExtendedTimersBL(TickerFactory(scope), resources, player, scope)
    private val agent = ExtendedTimersAgent(
        extendedTimersOperation = bl, alertSystem = alertSystem, scope = scope, resourcesProvider = resources,
        stopAlarmKeys = emptyList(), userHasNoTimers = "OriginTimer", version = "1.3.2"
    )

    init {
        OrdinalUtils.initialize(MutableStateFlow("en-US"))
    }

    @AfterEach
    fun stop() = scope.cancel()

    private fun context() = object : IntentContext, ActionContext {
        override val requestId = "request-${++requests}"
        override suspend fun get(agentName: String): ActionDispatcher.Agent? = null
        override suspend fun renderBlocked(title: String?) {}
        override suspend fun renderError(title: String?) {}
        override suspend fun speak(text: String) {}
        override suspend fun renderBlocked(title: String, recommendations: suspend RecommendationsBuilder.() -> Unit) {
            object : RecommendationsBuilder {
                override fun addAction(title: String, action: String, params: JsonObject?) { offered += Triple(title, action, params) }
                override fun addIntent(title: String, intent: String, params: JsonObject?) {}
            }.recommendations()
        }
    }

    private fun intent(name: String, unit: String, amount: Int, timerName: String? = null) = IntentImpl(
        name, "", buildJsonObject {
            timerName?.let { put("timer_name", it) }
            putJsonObject("timer_duration") { put("unit", unit); put("amount", amount) }
        }
    )

    @Test
    fun `a timer of one day is set and a longer one is refused`() = runBlocking {
        agent.handleIntent(intent("SET_TIMER", "h", 25), context())
        assertEquals(listOf("errorTooLong"), alerts)
        assertTrue(bl.timers.value.isEmpty())

        agent.handleIntent(intent("SET_TIMER", "h", 24), context())
        assertEquals(1.days, bl.timers.value.single().initialDuration)
    }

    @Test
    fun `the eleventh timer is refused`() = runBlocking {
        repeat(11) { agent.handleIntent(intent("SET_TIMER", "min", 5), context()) }
        assertEquals(listOf("errorMultipleTimers"), alerts)
        assertEquals(10, bl.timers.value.size)
        assertEquals("10th", bl.timers.value.last().tag)
    }

    @Test
    fun `extending one of several timers asks which one and the choice extends it`() = runBlocking {
        agent.handleIntent(intent("SET_TIMER", "min", 5, "focus"), context())
        agent.handleIntent(intent("SET_TIMER", "min", 5, "snack"), context())

        agent.handleIntent(intent("EXTEND_TIMER", "min", 3), context())
        assertEquals(listOf("focus", "snack"), offered.map { it.first })
        val (_, action, params) = offered.first()
        assertEquals("request-1", params!!["timer_id"]!!.jsonPrimitive.content)

        agent.handleAction(ActionImpl(action, params), context())
        assertEquals(8.minutes, bl.timers.value.first().initialDuration)
    }

    @Test
    fun `extending by a duration in an unknown unit asks for the duration`() = runBlocking {
        agent.handleIntent(intent("SET_TIMER", "min", 5), context())
        agent.handleIntent(intent("EXTEND_TIMER", "H", 1), context())
        agent.handleIntent(intent("EXTEND_TIMER", "days", 1), context())
        assertEquals(listOf("missingDuration", "missingDuration"), alerts)
        assertEquals(5.minutes, bl.timers.value.single().initialDuration)
    }
}
