/*
 * Builds a JavaFX Scene showing rolled dice: each six-sided result becomes a Die6 that is rolled
 * to its value and placed in a horizontal row centred on the origin, while other side counts are
 * logged and dropped. The dice and two lights go into a depth-buffered, antialiased SubScene seen
 * through a perspective camera, wrapped in a transparent Scene. Width and height default to the
 * current screen's visual bounds.
 */
package org.nortador.sharedui.dice

import javafx.scene.AmbientLight
import javafx.scene.Group
import javafx.scene.PerspectiveCamera
import javafx.scene.PointLight
import javafx.scene.Scene
import javafx.scene.SceneAntialiasing
import javafx.scene.SubScene
import javafx.scene.paint.Color

import mu.KotlinLogging

import org.jetbrains.annotations.VisibleForTesting
import org.nortador.sharedui.dice.domain.DiceResult
import org.nortador.sharedui.viewmodels.usecases.CurrentScreenState

class DiceSceneProvider(
    private val currentScreenState: CurrentScreenState,
) {
    private val logger = KotlinLogging.logger {}

    fun createDiceScene(
        results: List<DiceResult>,
        width: Double = currentScreenState.getCurrentScreenVisualBounds().width,
        height: Double = currentScreenState.getCurrentScreenVisualBounds().height,
    ): Scene {
        // Create dice nodes
        val dice = results.mapIndexedNotNull { index, (sides, result) ->
            when (sides) {
                6 -> Die6()
                    .apply {
                        roll(result)
                        // The slot comes from the index in the full results list, so a skipped
                        // unsupported die leaves an empty gap in the row.
                        val (x, y) = calculateDiceCoordinates(index, results.size)
                        move(x, y, 0.0)
                    }
                else -> run {
                    logger.warn { "Unsupported number of sides: $sides" }
                    null // Skip unsupported types
                }
            }
        }

        // Create lighting
        val light = PointLight(Color.WHITE).apply {
            translateX = -200.0
            translateY = -200.0
            translateZ = -400.0
        }

        // Add ambient light for better visibility
        val ambient = AmbientLight(Color.rgb(100, 100, 100))

        // Create camera
        val camera = PerspectiveCamera(true).apply {
            // The dice sit at z = 0, 500 units ahead of the camera, inside its 0.1 to 1000 clip
            // range.
            translateZ = -500.0
            nearClip = 0.1
            farClip = 1000.0
        }

        // Create subscene containing dice and lights, viewed through the camera
        val subScene = SubScene(
            Group(*(dice + light + ambient).toTypedArray()),
            width,
            height,
            true,
            SceneAntialiasing.BALANCED
        ).apply {
            this.camera = camera
            fill = Color.TRANSPARENT
        }

        // Create main scene with transparent background
        return Scene(Group(subScene)).apply {
            fill = Color.TRANSPARENT
        }
    }

    @VisibleForTesting
    fun calculateDiceCoordinates(current: Int, total: Int): Pair<Double, Double> {
        if (total == 1) {
            return 0.0 to 0.0
        }
        // Worked example: spacing is 45, so three dice give a total width of 90, start at -45 and
        // land at x = -45, 0 and 45, all at y = 0.
        val spacing = SPACE_BETWEEN_DICE * 1.8
        val totalWidth = spacing * (total - 1)
        val startX = -totalWidth / 2
        val x = startX + current * spacing
        return x to 0.0
    }

    companion object {
        const val SPACE_BETWEEN_DICE = 25.0
    }
}
