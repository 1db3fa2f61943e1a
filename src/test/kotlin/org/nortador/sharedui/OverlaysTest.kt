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
import org.nortador.sharedui.annotations.toDrawingTool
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
                        when (it) {
                            AnnotationsUIEvent.Undo -> screen.undo()
                            AnnotationsUIEvent.Redo -> screen.redo()
                            is AnnotationsUIEvent.Clear -> screen.clear(it.explicit)
                            is AnnotationsUIEvent.ChangeColor -> screen.setPaintColor(it.color)
                            is AnnotationsUIEvent.ChangeTool -> screen.setDrawingTool(it.tool.toDrawingTool())
                        }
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
        assertColour(Color.RED, colourAt(60, 25), "hand drawing")
        assertColour(Color.GREEN, colourAt(60, 60), "straight line")
        assertColour(null, colourAt(35, 75), "straight line preview")
        assertColour(Color.BLUE, colourAt(60, 100), "rectangle edge")
        assertColour(null, colourAt(60, 120), "rectangle inside")
        assertColour(Color.YELLOW, colourAt(21, 180), "ellipse edge")
        assertColour(null, colourAt(23, 163), "ellipse corner")

        viewModel.undoAnnotations()
        await(1)
        assertColour(null, colourAt(21, 180), "ellipse undone")
        assertColour(Color.BLUE, colourAt(60, 100), "rectangle kept")
        viewModel.redoAnnotations()
        await(1)
        assertColour(Color.YELLOW, colourAt(21, 180), "ellipse redone")

        viewModel.clearAnnotations()
        await(1)
        assertColour(null, colourAt(60, 25), "cleared")
        viewModel.hideAnnotations()
        await(1)
        assertFalse(viewModel.annotationsState.value.visible || state.isVisible.value)
        assertEquals(listOf("OPEN", "CLEAR true", "CLOSE"), tracked.filter { it in setOf("OPEN", "CLEAR true", "CLOSE") })
        assertEquals("CLEAR false", tracked.last())
    }
}
