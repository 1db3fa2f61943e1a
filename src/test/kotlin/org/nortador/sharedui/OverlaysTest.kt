package org.nortador.sharedui

import java.io.File
import javafx.scene.Group
import javafx.scene.SubScene
import javafx.scene.control.Label
import javafx.scene.input.MouseEvent
import javafx.scene.paint.Color
import javafx.scene.transform.Translate
import javafx.stage.Screen
import javafx.stage.Window
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.javafx.JavaFx
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.nortador.core.spacecontextservice.model.LocalizationContext
import org.nortador.sharedui.Fx.colourAt
import org.nortador.sharedui.Fx.drag
import org.nortador.sharedui.Fx.mouse
import org.nortador.sharedui.annotations.AnnotationsOverlayScreen
import org.nortador.sharedui.annotations.AnnotationsOverlayState
import org.nortador.sharedui.annotations.DrawingTool
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.dice.DiceSceneProvider
import org.nortador.sharedui.dice.Die6
import org.nortador.sharedui.dice.domain.DiceResult
import org.nortador.sharedui.fxviews.widget.ExtendedTimerContainerPaneFactory
import org.nortador.sharedui.screenselection.SpotlightOverlayState
import org.nortador.sharedui.search.CaptureProcessor
import org.nortador.sharedui.search.ScreenCapture
import org.nortador.sharedui.search.SpotlightOverlayScreen
import org.nortador.sharedui.utils.AnnotationsEvents
import org.nortador.sharedui.utils.DrawableOverlayEvents
import org.nortador.sharedui.utils.SpotlightEvents
import org.nortador.sharedui.viewmodels.AnnotationsUIEvent
import org.nortador.sharedui.viewmodels.AnnotationsViewModelImpl
import org.nortador.sharedui.viewmodels.DiceViewModel
import org.nortador.sharedui.viewmodels.SpotlightViewModelImpl
import org.nortador.sharedui.viewmodels.usecases.AnnotationPenColor
import org.nortador.sharedui.viewmodels.usecases.AnnotationTool
import org.nortador.sharedui.viewmodels.usecases.ScreenCaptureUseCase
import org.nortador.timers.domain.ExtendedTimer

class OverlaysTest {
    private val fxScope = Fx.scope

    private class OverlayState : AnnotationsOverlayState, SpotlightOverlayState {
        override val isVisible = MutableStateFlow(false)
        override fun setVisibility(visible: Boolean) {
            isVisible.value = visible
        }
    }

    private fun assertColour(expected: Color?, actual: Color?, where: String) {
        if (expected == null) return assertNull(actual, where)
        assertTrue(actual != null && listOf(expected.red - actual.red, expected.green - actual.green, expected.blue - actual.blue)
            .all { kotlin.math.abs(it) < 0.1 }, "$where: $actual instead of $expected")
    }

    @Test
    fun `annotations draw with each tool and colour the view model picks, undo, redo and clear`() {
        val tracked = java.util.concurrent.CopyOnWriteArrayList<String>()
        val events = object : AnnotationsEvents {
            override fun trackAnnotationsVisibility(visibility: DrawableOverlayEvents.Visibility) { tracked += "$visibility" }
            override fun trackAction(action: DrawableOverlayEvents.Action, explicit: Boolean) { tracked += "$action $explicit" }
            override fun trackColor(color: String) { tracked += color }
            override fun trackTool(tool: String) { tracked += tool }
        }
        val state = OverlayState()
        val viewModel = AnnotationsViewModelImpl(events, state, fxScope)
        val screenState = Fx.screenState()
        val applied = Channel<AnnotationsUIEvent>(Channel.UNLIMITED)
        val screen = Fx.run {
            AnnotationsOverlayScreen(screenState, events, false).also { screen ->
                screen.setListener(viewModel)
                // What the application base does with the view model's events
                fxScope.launch(start = CoroutineStart.UNDISPATCHED) {
                    viewModel.triggerEvent.collect {
                        screen.handle(it)
                        applied.send(it)
                    }
                }
            }
        }
        fun await(count: Int) = runBlocking { withTimeout(5.seconds) { repeat(count) { applied.receive() } } }
        fun colourAt(x: Int, y: Int) = Fx.run { screen.mainCanvas.colourAt(x, y) }

        viewModel.showAnnotations()
        assertTrue(viewModel.annotationsState.value.visible && state.isVisible.value)

        val strokes = listOf(
            Triple(AnnotationTool.HandDraw, AnnotationPenColor.RED, arrayOf(20.0 to 20.0, 60.0 to 25.0, 100.0 to 20.0)),
            Triple(AnnotationTool.StraightLine, AnnotationPenColor.GREEN, arrayOf(20.0 to 60.0, 50.0 to 90.0, 100.0 to 60.0)),
            Triple(AnnotationTool.Rectangle, AnnotationPenColor.BLUE, arrayOf(20.0 to 100.0, 100.0 to 140.0)),
            Triple(AnnotationTool.Ellipse, AnnotationPenColor.YELLOW, arrayOf(20.0 to 160.0, 100.0 to 200.0)),
        )
        for ((tool, colour, points) in strokes) {
            viewModel.changeColor(colour)
            viewModel.changeTool(tool)
            await(2)
            Fx.run { screen.currentCanvas.drag(*points) }
        }
        // hand drawing follows the pointer, a straight line keeps only its last preview,
        // shapes are outlines
        assertColour(AnnotationPenColor.RED.value, colourAt(60, 25), "hand drawing")
        assertColour(AnnotationPenColor.GREEN.value, colourAt(60, 60), "straight line")
        assertColour(null, colourAt(35, 75), "straight line preview")
        assertColour(AnnotationPenColor.BLUE.value, colourAt(60, 100), "rectangle edge")
        assertColour(null, colourAt(60, 120), "rectangle inside")
        assertColour(AnnotationPenColor.YELLOW.value, colourAt(21, 180), "ellipse edge")
        assertColour(null, colourAt(23, 163), "ellipse corner")

        viewModel.undoAnnotations()
        await(1)
        assertColour(null, colourAt(21, 180), "ellipse undone")
        assertColour(AnnotationPenColor.BLUE.value, colourAt(60, 100), "rectangle kept")
        // a click with another button commits no stroke, so the undone one can still be redone
        Fx.run {
            screen.currentCanvas.mouse(MouseEvent.MOUSE_PRESSED, 300.0, 300.0, down = false)
            screen.currentCanvas.mouse(MouseEvent.MOUSE_RELEASED, 300.0, 300.0, down = false)
        }
        viewModel.redoAnnotations()
        await(1)
        assertColour(AnnotationPenColor.YELLOW.value, colourAt(21, 180), "ellipse redone")

        viewModel.clearAnnotations()
        await(1)
        assertColour(null, colourAt(60, 25), "cleared")
        viewModel.hideAnnotations()
        await(1)
        assertFalse(viewModel.annotationsState.value.visible || state.isVisible.value)
        assertEquals(listOf("OPEN", "CLEAR true", "CLOSE"), tracked.filter { it in setOf("OPEN", "CLEAR true", "CLOSE") })
        assertEquals("CLEAR false", tracked.last())
    }

    @Test
    fun `a region drawn on the spotlight is captured as a part of the screen and processed, then the spotlight closes`() {
        val captured = java.util.concurrent.CopyOnWriteArrayList<List<Any>>()
        val processed = CompletableDeferred<File>()
        val screenCapture = object : ScreenCapture {
            override fun isPermissionGranted() = true
            override fun capture(screen: Screen, x: Double, y: Double, w: Double, h: Double): File {
                captured += listOf(screen, x, y, w, h)
                return File.createTempFile("capture", ".png").apply { deleteOnExit() }
            }
        }
        val useCase = object : ScreenCaptureUseCase {
            override val screenCaptureEvent = emptyFlow<Nothing>()
            override suspend fun processScreenCapture(file: File) { processed.complete(file) }
            override suspend fun processScreenCaptureStartError(throwable: Throwable) = Unit
            override suspend fun processScreenCaptureError(throwable: Throwable) { processed.completeExceptionally(throwable) }
            override suspend fun processScreenCaptureCancel() = Unit
        }
        val events = object : SpotlightEvents {
            override fun trackSpotlightVisibility(visibility: DrawableOverlayEvents.Visibility) = Unit
            override fun trackSpotlightAction(action: DrawableOverlayEvents.Action) = Unit
            override fun trackSpotlightSearch() = Unit
            override fun trackSpotlightPermissionError() = Unit
            override fun trackSpotlightStartError() = Unit
        }
        val state = OverlayState()
        val viewModel = SpotlightViewModelImpl(events, state, fxScope)
        val screenState = Fx.screenState()
        val screen = Fx.run {
            SpotlightOverlayScreen(screenState, events, screenCapture, useCase, CaptureProcessor(screenCapture, useCase, events), false)
        }
        viewModel.showSpotlight()
        Fx.run {
            screen.setListener(viewModel)
            screen.checkPermissionsAndShow()
            screen.setDrawingTool(DrawingTool.Rectangle)
            screen.currentCanvas.drag(100.0 to 50.0, 200.0 to 100.0, 300.0 to 150.0)
        }
        val file = runBlocking { withTimeout(10.seconds) { processed.await() } }
        val bounds = Screen.getPrimary().bounds
        assertEquals(listOf(listOf(Screen.getPrimary(), 100 / bounds.width, 50 / bounds.height, 200 / bounds.width, 100 / bounds.height)), captured)
        assertTrue(file.exists())
        Fx.waitUntil("the spotlight to close") { !viewModel.spotlightState.value.visible && !state.isVisible.value }
        // a selection under 10 pixels on a side is not searched
        Fx.run { screen.currentCanvas.drag(10.0 to 10.0, 15.0 to 40.0) }
        Thread.sleep(500)
        assertEquals(1, captured.size)
        Fx.run { screen.hide() }
    }

    @Test
    fun `the dice scene shows a die for each six-sided result, in a row, and hiding clears them`() {
        val viewModel = DiceViewModel(fxScope)
        val provider = DiceSceneProvider(Fx.screenState())
        viewModel.showDice(listOf(DiceResult(6, 3), DiceResult(6, 5), DiceResult(20, 17)))
        val dice = Fx.run {
            val subScene = (provider.createDiceScene(viewModel.diceState.value.results).root as Group).children.single() as SubScene
            subScene.root.childrenUnmodifiable.filterIsInstance<Die6>()
        }
        assertEquals(listOf(-45.0, 0.0), dice.map { die -> die.transforms.filterIsInstance<Translate>().single().x })
        viewModel.hideDice()
        assertTrue(viewModel.diceState.value.results.isEmpty())
    }

    @Test
    fun `the extended timer pane shows its timer, follows its updates and hides with it`() {
        val timer = MutableStateFlow(ExtendedTimer("t1", "Pasta", ExtendedTimer.Style.Snack, ExtendedTimer.Visibility.Visible,
            ExtendedTimer.State.Running, 5.minutes, "04:59", 299.seconds))
        val closed = CompletableDeferred<Unit>()
        val factory = ExtendedTimerContainerPaneFactory(fxScope, MutableStateFlow(LocalizationContext("en_US", "UTC")))
        Fx.run { factory.create(timer, {}, {}, {}, { closed.complete(Unit) }, {}) }
        fun window() = Window.getWindows().singleOrNull { (it as? javafx.stage.Stage)?.title == "Example Desk Timer" }
        fun shown(selector: String) = window()?.takeIf { it.isShowing }?.scene?.root?.lookup(selector)?.let { (it as Label).text }

        Fx.waitUntil("the timer to show") { shown(".timer-time-text") == "04:59" && shown(".timer-tag-label") == "Pasta" }
        timer.value = timer.value.copy(remaining = "04:58", remainingDuration = 298.seconds, state = ExtendedTimer.State.Paused)
        Fx.waitUntil("the timer to update") { shown(".timer-time-text") == "04:58" && shown(".timer-button-left .timer-button-label") == Strings.TIMER_RESUME }
        Fx.run { window()!!.scene.root.lookup(".timer-button-right").mouse(MouseEvent.MOUSE_CLICKED, 1.0, 1.0) }
        runBlocking { withTimeout(5.seconds) { closed.await() } }
        timer.value = timer.value.copy(visibility = ExtendedTimer.Visibility.Hidden)
        Fx.waitUntil("the timer to hide") { window()?.isShowing != true }
    }
}
