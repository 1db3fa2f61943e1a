/*
 * Builds a one-row annotation toolbar with eight color swatches, four shape tools, undo, redo and
 * close. Each button only reports its click through a constructor callback and never marks itself
 * selected. Highlighting changes only through setSelectedColor and setSelectedDrawingTool, which
 * the owner calls separately.
 */
package org.nortador.sharedui.annotations

import javafx.geometry.Insets
import javafx.scene.Node
import javafx.scene.image.Image
import javafx.scene.layout.Background
import javafx.scene.layout.Border
import javafx.scene.layout.BorderStroke
import javafx.scene.layout.BorderStrokeStyle
import javafx.scene.layout.BorderWidths
import javafx.scene.layout.CornerRadii
import javafx.scene.layout.HBox
import javafx.scene.paint.Color

import org.nortador.sharedui.fxviews.utils.calculateHeight
import org.nortador.sharedui.fxviews.utils.calculateWidth
import org.nortador.sharedui.fxviews.widget.ColorSelectionButton
import org.nortador.sharedui.fxviews.widget.DrawingToolButton
import org.nortador.sharedui.fxviews.widget.ImageButton
import org.nortador.sharedui.res.ImageResources
import org.nortador.sharedui.utils.onClick

/**
 * These are layout sizes in pixels. The swatch size is used for both width and height.
 */
private const val SPACING = 8.0
private const val PADDING = 8.0
private const val CORNER_RADIUS = 8.0
private const val BORDER_WIDTH = 4.0
private const val COLOR_SELECTION_BUTTON_SIZE = 40.0

class DrawingControlsPane(
    private val setPaintColor: (Color) -> Unit,
    private val selectDrawingTool: (DrawingTool) -> Unit,
    private val undo: () -> Unit,
    private val redo: () -> Unit,
    private val close: () -> Unit,
) : HBox() {
    init {
        // The children order is fixed: eight swatches, four tool buttons, undo, redo and close,
        // fifteen nodes in all. The spread operator flattens each section list into this array.
        val controlPills = arrayOf<Node>(
            *listOf(
                Color.RED,
                Color.ORANGE,
                Color.YELLOW,
                Color.GREEN,
                Color.BLUE,
                Color.PURPLE,
                Color.BLACK,
                Color.WHITE,
            ).map { color -> getSetPaintColor(color) }.toTypedArray(),
            *getDrawingStrategySection().toTypedArray(),
            *getUndoRedoSection().toTypedArray(),
            getCloseButton(),
        )
        children.addAll(*controlPills)
        spacing = SPACING
        padding = Insets(PADDING)
        background = Background.fill(Color.DARKGRAY)
        // Only the top corners are rounded and the bottom width is 0, so the border frames the
        // top, left and right edges and leaves the bottom open.
        border = Border(
            BorderStroke(
                Color.DIMGRAY,
                BorderStrokeStyle.SOLID,
                CornerRadii(CORNER_RADIUS, CORNER_RADIUS, 0.0, 0.0, false),
                BorderWidths(BORDER_WIDTH, BORDER_WIDTH, 0.0, BORDER_WIDTH),
            ),
        )
        // These are set last, after children, spacing, padding and border, so the size is measured
        // on the finished pane.
        maxWidth = calculateWidth(this)
        maxHeight = calculateHeight(this)
    }

    /**
     * Updates every DrawingToolButton: the one whose tool equals drawingTool is selected and the
     * rest are cleared. Other children are skipped.
     */
    fun setSelectedDrawingTool(drawingTool: DrawingTool) {
        children.forEach {
            if (it is DrawingToolButton) {
                it.setSelected(drawingTool == it.drawingTool)
            }
        }
    }

    /**
     * Matching uses Color equality, so only one of the eight swatch colors selects a swatch. Any
     * other color clears all of them.
     */
    fun setSelectedColor(color: Color) {
        children.forEach {
            if (it is ColorSelectionButton) {
                it.setSelected(color == it.color)
            }
        }
    }

    /**
     * Returns a square swatch that passes its own color to setPaintColor when clicked.
     */
    private fun getSetPaintColor(color: Color) : Node {
        return ColorSelectionButton(
            color,
            COLOR_SELECTION_BUTTON_SIZE,
            COLOR_SELECTION_BUTTON_SIZE,
        ).apply {
            onClick {
                setPaintColor(color)
            }
        }
    }

    /**
     * Icons load at 28 by 28 with aspect ratio kept and smoothing on. Each button sends its own
     * tool to selectDrawingTool.
     */
    private fun getDrawingStrategySection() : List<Node> {
        return listOf(
            DrawingToolButton(
                DrawingTool.HandDraw,
                Image(ImageResources.icHandDrawTool, 28.0, 28.0, true, true),
            ).apply {
                onClick {
                    selectDrawingTool(DrawingTool.HandDraw)
                }
            },
            DrawingToolButton(
                DrawingTool.StraightLine,
                Image(ImageResources.icStraightLineTool, 28.0, 28.0, true, true),
            ).apply {
                onClick {
                    selectDrawingTool(DrawingTool.StraightLine)
                }
            },
            DrawingToolButton(
                DrawingTool.Rectangle,
                Image(ImageResources.icRectangleTool, 28.0, 28.0, true, true),
            ).apply {
                onClick {
                    selectDrawingTool(DrawingTool.Rectangle)
                }
            },
            DrawingToolButton(
                DrawingTool.Ellipse,
                Image(ImageResources.icEllipseTool, 28.0, 28.0, true, true),
            ).apply {
                onClick {
                    selectDrawingTool(DrawingTool.Ellipse)
                }
            },
        )
    }

    /**
     * The left arrow calls undo and the right arrow calls redo. The pane keeps no history itself.
     */
    private fun getUndoRedoSection() : List<Node> {
        return listOf(
            ImageButton(Image(ImageResources.icArrowLeft, 28.0, 28.0, true, true)).apply {
                onClick {
                    undo()
                }
            },
            ImageButton(Image(ImageResources.icArrowRight, 28.0, 28.0, true, true)).apply {
                onClick {
                    redo()
                }
            },
        )
    }

    /**
     * Clicking only calls close. Hiding or removing the pane is left to the callback.
     */
    private fun getCloseButton() : Node {
        return ImageButton(Image(ImageResources.icTimerClose, 28.0, 28.0, true, true)).apply {
            onClick {
                close()
            }
        }
    }
}
