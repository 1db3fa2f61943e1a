/*
 * Draws a set of screen rectangles scaled to fit and centered on a canvas, and lets the user pick
 * one by clicking. Setting the list or the selected index, or resizing the canvas, triggers a
 * redraw. Each draw recomputes the scaled boxes and caches them, and the click handler hit-tests
 * against that cache, so clicks match what is on screen. The selected box gets a thicker orange
 * outline and is painted last.
 */
package org.nortador.sharedui.screenselection

import com.sun.javafx.tk.Toolkit
import javafx.scene.canvas.Canvas
import javafx.scene.canvas.GraphicsContext
import javafx.scene.paint.Color
import javafx.scene.text.Font
import javafx.scene.text.TextAlignment
import kotlin.math.max
import kotlin.math.min
import org.nortador.sharedui.res.toColor

class ScreensLayoutView() : Canvas() {

    var screenRepresentations: List<ScreenRepresentation> = emptyList()
        set(value) {
            field = value
            draw()
        }
    /**
     * Index into screenRepresentations; -1, or any index with no box, highlights nothing.
     */
    var selectedScreenIndex: Int = -1
        set(value) {
            field = value
            draw()
        }

    /**
     * Invoked with the clicked box's index after selectedScreenIndex has been updated.
     */
    var onScreenClicked: ((Int) -> Unit)? = null

    private var screensLayoutRepresentation = emptyList<ScreensLayoutRepresentation>()

    init {
        widthProperty().addListener { _, _, _ -> draw() }
        heightProperty().addListener { _, _, _ -> draw() }

        // Left and top edges count as inside a box, right and bottom edges do not.
        setOnMouseClicked { event ->
            screensLayoutRepresentation.reversed().forEach { screen ->
                if (event.x >= screen.x && event.x < screen.x + screen.width &&
                    event.y >= screen.y && event.y < screen.y + screen.height
                ) {
                    selectedScreenIndex = screen.screenRepresentationIndex
                    onScreenClicked?.invoke(screen.screenRepresentationIndex)
                }
            }
            event.consume()
        }
    }

    private fun draw() {
        val w = width
        val h = height
        val gc = graphicsContext2D
        // Cleared first so an empty list leaves a blank canvas.
        gc.clearRect(0.0, 0.0, w, h)

        if (screenRepresentations.isEmpty()) return

        // reduce needs a non-empty list, which the early return above guarantees.
        val minX = screenRepresentations.map { it.x }.reduce { acc, x -> min(acc, x) }
        val minY = screenRepresentations.map { it.y }.reduce { acc, y -> min(acc, y) }
        val maxX = screenRepresentations.map { it.x + it.width }.reduce { acc, x -> max(acc, x) }
        val maxY = screenRepresentations.map { it.y + it.height }.reduce { acc, y -> max(acc, y) }

        val boxesWidth = maxX - minX
        val boxesHeight = maxY - minY
        // Example: screens spanning 3840 by 1080 on a 400 by 400 canvas give scaleX about 0.104
        // and scaleY about 0.37; the smaller one times 0.9 is 0.09375, so the layout becomes 360
        // by 101.25 pixels.
        val scaleX = w / boxesWidth
        val scaleY = h / boxesHeight
        // Keep a small margin around the whole layout
        val scale = min(scaleX, scaleY) * 0.9

        // Centers the layout; in that example offsetX is (400 - 360) / 2 = 20 and offsetY is (400
        // - 101.25) / 2 = 149.375.
        val offsetX = (w - boxesWidth * scale) / 2
        val offsetY = (h - boxesHeight * scale) / 2

        gc.fill = Color.LIGHTGRAY
        gc.fillRect(0.0, 0.0, w, h)

        gc.stroke = Color.BLACK
        gc.lineWidth = 2.0
        // White stays set as the fill that drawScreen uses for every box.
        gc.fill = Color.WHITE
        gc.font = Font.font(24.0)
        gc.textAlign = TextAlignment.CENTER
        val fontLoader = Toolkit.getToolkit().fontLoader
        // drawScreen uses this baseline offset, truncated to whole pixels, to center each label
        // vertically.
        val fontHeight = fontLoader.getFontMetrics(gc.font).baseline.toInt()

        // Each box keeps its position in the source list, which is what selection and clicks refer
        // to.
        screensLayoutRepresentation = screenRepresentations.mapIndexed { index, screenRepresentation ->
            val x = offsetX + (screenRepresentation.x - minX) * scale
            val y = offsetY + (screenRepresentation.y - minY) * scale
            val width = screenRepresentation.width * scale
            val height = screenRepresentation.height * scale
            ScreensLayoutRepresentation(
                screenRepresentationIndex = index,
                x = x,
                y = y,
                width = width,
                height = height,
                text = screenRepresentation.text,
            )
        }

        // Unselected boxes are drawn in list order, so later boxes paint over earlier ones where
        // they overlap.
        screensLayoutRepresentation.filterIndexed { index, screen ->
            index != selectedScreenIndex
        }.forEach { screen ->
            drawScreen(gc, screen.x, screen.y, screen.width, screen.height, fontHeight, screen.text, false)
        }

        // The selected screen is drawn last so its highlight stays on top
        screensLayoutRepresentation.filterIndexed { index, screen ->
            index == selectedScreenIndex
        }.forEach { screen ->
            drawScreen(gc, screen.x, screen.y, screen.width, screen.height, fontHeight, screen.text, true)
        }
    }

    private fun drawScreen(
        gc: GraphicsContext,
        x: Double,
        y: Double,
        width: Double,
        height: Double,
        fontHeight: Int,
        text: String,
        selected: Boolean,
    ) {
        gc.fillRect(x, y, width, height)
        if (!selected) {
            gc.stroke = Color.BLACK
            gc.lineWidth = 2.0
        } else {
            gc.stroke = toColor("#FF7D00")
            gc.lineWidth = 5.0
        }
        gc.strokeRect(x, y, width, height)
        val textX = x + width / 2
        // Text sits on its baseline, so moving it half the baseline below the center places it
        // roughly mid-box.
        val textY = y + height / 2 + fontHeight / 2.0
        // The outline settings are reset so labels are stroked the same way on selected and
        // unselected boxes.
        gc.stroke = Color.BLACK
        gc.lineWidth = 2.0
        gc.strokeText(text, textX, textY)
    }
}
