/*
 * Builds a horizontal annotation toolbar whose buttons only forward clicks to the callbacks passed
 * in, so the pane keeps no drawing state of its own. The init block puts colour buttons, tool
 * buttons, optional history buttons and a close button into one list, then adds them as children
 * in that order. Selection highlighting is pushed in from outside through setSelectedDrawingTool
 * and setSelectedColor, which scan the children and mark the matching button.
 */
package org.nortador.sharedui.annotations

import javafx.geometry.Insets
import javafx.geometry.Orientation
import javafx.scene.Node
import javafx.scene.control.Separator
import javafx.scene.image.Image
import javafx.scene.layout.Background
import javafx.scene.layout.BackgroundFill
import javafx.scene.layout.CornerRadii
import javafx.scene.layout.HBox
import javafx.scene.paint.Color
import javafx.scene.paint.CycleMethod
import javafx.scene.paint.LinearGradient
import javafx.scene.paint.Stop

import org.nortador.sharedui.fxviews.utils.calculateHeight
import org.nortador.sharedui.fxviews.utils.calculateWidth
import org.nortador.sharedui.fxviews.widget.AnnotationToolButton
import org.nortador.sharedui.fxviews.widget.ColorSelectionButton
import org.nortador.sharedui.fxviews.widget.DrawingToolButton
import org.nortador.sharedui.res.ImageResources
import org.nortador.sharedui.utils.onClick
import org.nortador.sharedui.viewmodels.usecases.AnnotationPenColor

class DrawingControlsPane(
    private val setPaintColor: (AnnotationPenColor) -> Unit,
    private val selectDrawingTool: (DrawingTool) -> Unit,
    private val undo: () -> Unit,
    private val redo: () -> Unit,
    private val clearAnnotations: () -> Unit,
    private val close: () -> Unit,
    private val tools: List<Pair<DrawingTool, String>>,
    colors: List<AnnotationPenColor>,
    historyControls: Boolean
): HBox() {

    init {
        // Controls go into a plain list and are added with one addAll call, so their left-to-right
        // order is exactly the order of the add calls below.
        val controls: MutableList<Node> = mutableListOf<Node>().apply {
            // One button per pen entry, in the order given, so a new AnnotationPenColor shows up
            // without edits here.
            for (color in colors) {
                addSetPaintColor(this, color)
            }
            // With no colours there is no leading separator, and the toolbar starts straight at
            // the tool buttons.
            if (colors.isNotEmpty()) addSeparator(this)
            addDrawingStrategySection(this)
            addSeparator(this)
            // When historyControls is false, undo, redo and clear are left out entirely rather
            // than disabled, while close is always added.
            if (historyControls) {
                addUndoRedoSection(this)
                addClearButton(this)
            }
            addCloseButton(this)
        }
        children.addAll(controls)
        spacing = 8.0
        padding = Insets(8.0)
        // The gradient runs left to right in proportional coordinates, behind corners rounded at
        // 16 pixels.
        background = Background(BackgroundFill(
            LinearGradient(0.0, 0.0, 1.0, 0.0, true, CycleMethod.NO_CYCLE,
                Stop(0.0, Color.web("#2B5D7E")), Stop(1.0, Color.web("#28347C"))),
            CornerRadii(16.0), Insets.EMPTY))
        maxWidth = calculateWidth()
        maxHeight = calculateHeight()
    }

    /**
     * Only direct children are checked. The matching tool button is selected and every other tool
     * button is deselected.
     */
    fun setSelectedDrawingTool(drawingTool: DrawingTool) {
        children.forEach { child ->
            if (child is DrawingToolButton) {
                child.setSelected(drawingTool == child.drawingTool)
            }
        }
    }

    /**
     * Takes a JavaFX Color rather than an AnnotationPenColor. JavaFX Color equality compares
     * colour components, so an equal Color built elsewhere still matches a button.
     */
    fun setSelectedColor(color: Color) {
        children.forEach { child ->
            if (child is ColorSelectionButton) {
                child.setSelected(color == child.color)
            }
        }
    }

    private fun addSetPaintColor(controls: MutableList<Node>, paintColor: AnnotationPenColor) {
        ColorSelectionButton(paintColor.value, 40.0, 40.0).also {
            it.onClick { setPaintColor(paintColor) }
            controls.add(it)
        }
    }

    private fun addSeparator(controls: MutableList<Node>) {
        controls.add(Separator(Orientation.VERTICAL))
    }

    private fun addDrawingStrategySection(controls: MutableList<Node>) {
        for ((tool, icon) in tools) {
            DrawingToolButton(tool, iconImage(icon)).also {
                it.onClick { selectDrawingTool(tool) }
                controls.add(it)
            }
        }
    }

    private fun addUndoRedoSection(controls: MutableList<Node>) {
        AnnotationToolButton(iconImage(ImageResources.icAnnotationsUndo)).also {
            it.onClick { undo() }
            controls.add(it)
        }
        AnnotationToolButton(iconImage(ImageResources.icAnnotationsRedo)).also {
            it.onClick { redo() }
            controls.add(it)
        }
    }

    private fun addClearButton(controls: MutableList<Node>) {
        AnnotationToolButton(iconImage(ImageResources.icAnnotationsClear)).also {
            it.onClick { clearAnnotations() }
            controls.add(it)
        }
    }

    private fun addCloseButton(controls: MutableList<Node>) {
        AnnotationToolButton(iconImage(ImageResources.icAnnotationsClose)).also {
            it.onClick { close() }
            controls.add(it)
        }
    }

    /**
     * The string is used as an image URL, and the image is scaled at load time to fit 40×40 while
     * keeping its aspect ratio. For example, an 80×40 icon becomes 40×20.
     */
    private fun iconImage(resource: String): Image { return Image(resource, 40.0, 40.0, true, true) }

}
