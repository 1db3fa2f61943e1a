package org.nortador.sharedui

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javafx.application.Platform
import javafx.event.Event
import javafx.event.EventType
import javafx.scene.Node
import javafx.scene.SnapshotParameters
import javafx.scene.canvas.Canvas
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent
import javafx.scene.paint.Color
import javafx.stage.Screen
import kotlin.test.fail
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.javafx.JavaFx
import org.nortador.sharedui.viewmodels.usecases.CurrentScreenState
import org.nortador.sharedui.viewmodels.usecases.GetApplicationScreen

/** Starts the JavaFX toolkit once; runs blocks on its thread and waits for their result. */
object Fx {
    init {
        try {
            Platform.startup {}
        } catch (_: IllegalStateException) {
        }
        Platform.setImplicitExit(false)
    }

    val scope = CoroutineScope(Dispatchers.JavaFx)

    fun <T> run(block: () -> T): T {
        val result = CompletableFuture<T>()
        Platform.runLater { runCatching(block).fold(result::complete, result::completeExceptionally) }
        return result.get(10, TimeUnit.SECONDS)
    }

    fun waitUntil(what: String, condition: () -> Boolean) {
        repeat(100) {
            if (run(condition)) return
            Thread.sleep(50)
        }
        fail("timed out waiting for $what")
    }

    fun screenState() = run {
        CurrentScreenState(CoroutineScope(Dispatchers.Default), object : GetApplicationScreen {
            override var activeScreenIndex = 0
            override fun invoke(): Screen = Screen.getPrimary()
        })
    }

    fun Node.mouse(type: EventType<MouseEvent>, x: Double, y: Double, down: Boolean = true) = Event.fireEvent(
        this,
        MouseEvent(type, x, y, x, y, MouseButton.PRIMARY, 1, false, false, false, false, down, false, false, true, false, false, null)
    )

    /** A primary-button drag from the first point through the others. */
    fun Node.drag(vararg points: Pair<Double, Double>) {
        mouse(MouseEvent.MOUSE_PRESSED, points.first().first, points.first().second)
        points.drop(1).forEach { (x, y) -> mouse(MouseEvent.MOUSE_DRAGGED, x, y) }
        mouse(MouseEvent.MOUSE_RELEASED, points.last().first, points.last().second, down = false)
    }

    /** The canvas's colour at a point, null where nothing is drawn. */
    fun Canvas.colourAt(x: Int, y: Int): Color? =
        snapshot(SnapshotParameters().apply { fill = Color.TRANSPARENT }, null).pixelReader.getColor(x, y)
            .takeIf { it.opacity > 0.05 }?.let { Color.color(it.red, it.green, it.blue) }
}

