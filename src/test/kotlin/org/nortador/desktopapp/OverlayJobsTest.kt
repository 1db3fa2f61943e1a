package org.nortador.desktopapp

import java.io.File
import java.net.URI
import java.nio.file.Files
import javafx.scene.Group
import javafx.scene.SubScene
import javafx.scene.control.Label
import javafx.stage.Screen
import javafx.stage.Stage
import javafx.stage.Window
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.javafx.JavaFx
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.koin.dsl.koinApplication
import org.koin.dsl.module
import org.nortador.agent.ActionImpl
import org.nortador.agent.IntentImpl
import org.nortador.agent.KeyEventAction
import org.nortador.desktopapp.coresdk.agent.DesktopAppAgent
import org.nortador.desktopapp.coresdk.agent.impl.AnnotationsAgent
import org.nortador.desktopapp.coresdk.agent.impl.DesktopAppExtendedTimersAgent
import org.nortador.desktopapp.coresdk.agent.impl.DiceAgent
import org.nortador.desktopapp.coresdk.agent.impl.RecordingContext
import org.nortador.desktopapp.coresdk.agent.impl.SpotlightAgent
import org.nortador.desktopapp.coresdk.agent.impl.remoteConfig
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.desktopapp.service.localization.LocalizationService
import org.nortador.desktopapp.service.localization.impl.LocalizationServiceImpl
import org.nortador.desktopapp.view.javafx.soloAppUiModule
import org.nortador.desktopapp.storage.RegionDao
import org.nortador.desktopapp.view.wrapper.DesktopWrapper
import org.nortador.sharedui.regionselection.Region
import org.nortador.sharedui.Fx
import org.nortador.sharedui.handle
import org.nortador.sharedui.Fx.colourAt
import org.nortador.sharedui.Fx.drag
import org.nortador.sharedui.annotations.AnnotationsOverlayScreen
import org.nortador.sharedui.annotations.AnnotationsOverlayState
import org.nortador.sharedui.annotations.DrawingTool
import org.nortador.sharedui.dice.Die6
import org.nortador.sharedui.dice.DiceSceneProvider
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.search.SpotlightOverlayScreen
import org.nortador.sharedui.viewmodels.AnnotationsUIEvent
import org.nortador.sharedui.viewmodels.AnnotationsViewModel
import org.nortador.sharedui.viewmodels.DiceViewModel
import org.nortador.sharedui.viewmodels.ExtendedTimersViewModel
import org.nortador.sharedui.viewmodels.SpotlightViewModel
import org.nortador.sharedui.viewmodels.AvatarViewModel
import org.nortador.sharedui.viewmodels.usecases.GetApplicationScreen
import org.nortador.sharedui.viewmodels.usecases.ScreenCaptureEvent
import org.nortador.sharedui.viewmodels.usecases.ScreenCaptureUseCase
import org.nortador.timers.domain.ExtendedTimersBL

/** The overlay jobs from an intent to what appears, through the agents and screens as Koin joins them. */
class OverlayJobsTest {
    private val rest = RestStandIn(emptyMap())
    private val koin = koinApplication {
        properties(mapOf("datadir" to Files.createTempDirectory("data").toString(), "appname" to "overlays"))
        modules(startupModule, desktopAppModule, soloAppUiModule, module {
            // What other parts of the start provide
            single { remoteConfig("annotations", "spotlight", "dice") }
            single { rest.client("teacher-1") }
            single<LocalizationService> { LocalizationServiceImpl(get(), get(), get(), lazy { error("unused") }, {}, {}) }
            single<DesktopWrapper> {
                object : DesktopWrapper {
                    override fun setQuitStrategy() = Unit
                    override fun browse(uri: URI) { browsed += uri }
                }
            }
            single<GetApplicationScreen> {
                object : GetApplicationScreen {
                    override var activeScreenIndex = 0
                    override fun invoke(): Screen = Screen.getPrimary()
                }
            }
        })
    }.koin
    private val context = RecordingContext()
    private val browsed = mutableListOf<URI>()
    private val scope = CoroutineScope(Dispatchers.JavaFx)

    @AfterTest
    fun stop() {
        scope.cancel()
        Fx.run { Window.getWindows().toList().forEach { (it as? Stage)?.hide() } }
        koin.close()
        rest.close()
    }

    /** The agent as the agent repository and the key processor find it: bound as a desktop app agent. */
    private inline fun <reified T : DesktopAppAgent> agent(): T {
        assertTrue(koin.instanceRegistry.instances.values.any {
            it.beanDefinition.primaryType == T::class && DesktopAppAgent::class in it.beanDefinition.secondaryTypes
        }, "${T::class.simpleName} is not registered as an agent")
        return koin.get()
    }

    private fun intent(name: String, params: String = "{}") = IntentImpl(name, "", Json.parseToJsonElement(params).jsonObject)

    private fun await(block: suspend () -> Unit) = runBlocking { withTimeout(10.seconds) { block() } }

    @Test
    fun `annotation intents open the overlay, pick colour and tool, undo on BACK and close`() = runBlocking<Unit> {
        val agent = agent<AnnotationsAgent>()
        val viewModel = koin.get<AnnotationsViewModel>()
        val screen = Fx.run { koin.get<AnnotationsOverlayScreen>().apply { setListener(viewModel) } }
        val applied = mutableListOf<AnnotationsUIEvent>()
        // What the application does with the view model's events
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            viewModel.triggerEvent.collect {
                screen.handle(it)
                applied += it
            }
        }
        fun blue() = Fx.run { screen.mainCanvas.colourAt(60, 20) }?.let { it.blue - it.red > 0.8 } ?: false

        agent.handleIntent(intent("OPEN"), context)
        assertTrue(viewModel.annotationsState.value.visible && koin.get<AnnotationsOverlayState>().isVisible.value)
        agent.handleIntent(intent("CHANGE_COLOR", """{"color": "blue"}"""), context)
        agent.handleIntent(intent("CHANGE_TOOL_ANNOTATIONS", """{"annotation_pen_tool": "rectangle"}"""), context)
        Fx.waitUntil("colour and tool") { applied.size == 2 }
        Fx.run { screen.currentCanvas.drag(20.0 to 20.0, 100.0 to 60.0) }
        assertTrue(blue(), "a blue rectangle is drawn")

        agent.handleKeyEvent(KeyEvent(KeyEventAction.Up, KeyCode.BACK))
        Fx.waitUntil("the undo") { applied.size == 3 }
        assertFalse(blue(), "the rectangle is undone")
        agent.handleIntent(intent("CLOSE"), context)
        assertFalse(viewModel.annotationsState.value.visible || koin.get<AnnotationsOverlayState>().isVisible.value)
    }

    @Test
    fun `a region drawn on the opened spotlight is captured, described by the REST service and shown with a search, and the spotlight closes`() = runBlocking<Unit> {
        val agent = agent<SpotlightAgent>()
        val viewModel = koin.get<SpotlightViewModel>()
        koin.get<RegionDao>().update(Region.USA)
        val avatar = koin.get<AvatarViewModel>()
        val results = mutableListOf<ScreenCaptureEvent>()
        scope.launch(start = CoroutineStart.UNDISPATCHED) { koin.get<ScreenCaptureUseCase>().screenCaptureEvent.collect { results += it } }

        agent.handleIntent(intent("OPEN"), context)
        assertTrue(viewModel.spotlightState.value.visible)
        Fx.run {
            koin.get<SpotlightOverlayScreen>().apply {
                setListener(viewModel)
                checkPermissionsAndShow()
                setDrawingTool(DrawingTool.Rectangle)
                currentCanvas.drag(100.0 to 50.0, 200.0 to 100.0, 300.0 to 150.0)
            }
        }
        Fx.waitUntil("the description") { results.size == 2 }
        assertEquals(ScreenCaptureEvent.SearchStart, results[0])
        assertEquals("A PNG picture of 200 by 100 pixels", (results[1] as ScreenCaptureEvent.SuccessImage).description)
        Fx.waitUntil("the spotlight to close") { !viewModel.spotlightState.value.visible }
        Fx.waitUntil("the description in the avatar") { avatar.avatarState.value.baseAvatarStateData.nortadorTranscript == "A PNG picture of 200 by 100 pixels" }
        avatar.avatarState.value.baseAvatarStateData.options.single { it.title == Strings.SCREEN_CAPTURE_SEARCH }.action()
        assertEquals("/search?q=A+PNG+picture+of+200+by+100+pixels", browsed.single().let { "${it.path}?${it.rawQuery}" })
    }

    @Test
    fun `a capture the REST service does not describe ends in the processing error`() = runBlocking<Unit> {
        val useCase = koin.get<ScreenCaptureUseCase>()
        rest.close()
        val results = mutableListOf<ScreenCaptureEvent>()
        scope.launch(start = CoroutineStart.UNDISPATCHED) { useCase.screenCaptureEvent.collect { results += it } }
        useCase.processScreenCapture(File.createTempFile("capture", ".png"))
        // The collector appends on the FX thread, after emit has handed the event over.
        Fx.waitUntil("the error") { results.lastOrNull() is ScreenCaptureEvent.GeneralError }
        assertEquals(Strings.SCREEN_CAPTURE_PROCESS_MESSAGE, Fx.run { (results.last() as ScreenCaptureEvent.GeneralError).message })
    }

    @Test
    fun `a timer set by intent opens its pane, pauses, rings when done and a remote key silences it`() = runBlocking<Unit> {
        val agent = agent<DesktopAppExtendedTimersAgent>()
        koin.get<ExtendedTimersViewModel>()
        val timers = koin.get<ExtendedTimersBL>()
        fun shown(selector: String) = Window.getWindows().filter { it.isShowing && (it as? Stage)?.title == "Example Desk Timer" }
            .firstNotNullOfOrNull { (it.scene.root.lookup(selector) as? Label)?.text }

        agent.handleIntent(intent("SET_TIMER", """{"timer_duration": {"unit": "h", "amount": 25}}"""), context)
        assertEquals(listOf<String?>(Strings.EXTENDED_TIMER_DURATION_TOO_LONG), context.blocked)
        agent.handleIntent(intent("SET_TIMER", """{"timer_name": "pasta", "timer_duration": {"unit": "s", "amount": 3}}"""), context)
        Fx.waitUntil("the timer pane") { shown(".timer-tag-label") == "pasta" }
        agent.handleIntent(intent("PAUSE_TIMER"), context)
        Fx.waitUntil("the paused pane") { shown(".timer-button-left .timer-button-label") == Strings.TIMER_RESUME }
        agent.handleIntent(intent("RESUME_TIMER"), context)
        await { while (!timers.isPlayingSound()) delay(50) }
        val back = KeyEvent(KeyEventAction.Up, KeyCode.BACK)
        assertTrue(agent.isTimerEvent(back))
        agent.handleKeyEvent(back)
        Fx.waitUntil("the ring to stop") { !timers.isPlayingSound() }
    }

    @Test
    fun `the dice the cloud rolled are shown and CLOSE hides them`() = runBlocking<Unit> {
        val agent = agent<DiceAgent>()
        val viewModel = koin.get<DiceViewModel>()
        agent.handleAction(ActionImpl("SHOW_DICE", Json.parseToJsonElement("""{"results": [{"sides": 6, "result": 3}, {"sides": 6, "result": 5}]}""").jsonObject), context)
        Fx.waitUntil("the dice") { viewModel.diceState.value.results.size == 2 }
        val dice = Fx.run {
            val subScene = (koin.get<DiceSceneProvider>().createDiceScene(viewModel.diceState.value.results).root as Group).children.single() as SubScene
            subScene.root.childrenUnmodifiable.filterIsInstance<Die6>()
        }
        assertEquals(2, dice.size)
        agent.handleIntent(intent("CLOSE"), context)
        Fx.waitUntil("the dice to hide") { viewModel.diceState.value.results.isEmpty() }
    }
}
