/*
 * Sets up the generic drawable overlay as the full annotation overlay. It offers four tools, each
 * paired with an icon and its own paint strategy, with hand drawing listed first so it is the
 * starting tool. Red is the starting pen colour, and because that colour is not null the colour
 * buttons are shown. It also passes a stroke width of 10.0 and turns on the history controls. The
 * extension functions map the use-case enums onto the overlay's own types.
 */
package org.nortador.sharedui.annotations

import javafx.scene.paint.Color

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

import org.nortador.sharedui.res.ImageResources
import org.nortador.sharedui.utils.AnnotationsEvents
import org.nortador.sharedui.viewmodels.usecases.AnnotationPenColor
import org.nortador.sharedui.viewmodels.usecases.AnnotationTool
import org.nortador.sharedui.viewmodels.usecases.CurrentScreenState

/**
 * Drawing overlay with every tool, the pen colours (red first) and undo, redo and clear.
 */
class AnnotationsOverlayScreen(
    currentScreenState: CurrentScreenState,
    annotationsEvents: AnnotationsEvents,
    isWindows: Boolean,
    scope: CoroutineScope = CoroutineScope(Dispatchers.Main)
) : DrawableOverlayScreen(
    currentScreenState,
    annotationsEvents,
    isWindows,
    listOf(
        Triple(DrawingTool.HandDraw, ImageResources.icHandDrawTool, HandDrawPaintStrategy()),
        Triple(DrawingTool.StraightLine, ImageResources.icStraightLineTool, StraightLinePaintStrategy()),
        Triple(DrawingTool.Rectangle, ImageResources.icRectangleTool, RectanglePaintStrategy()),
        Triple(DrawingTool.Ellipse, ImageResources.icEllipseTool, EllipsePaintStrategy())
    ),
    AnnotationPenColor.RED,
    10.0,
    true,
    scope
)

/**
 * Maps each AnnotationTool to the DrawingTool of the same name.
 */
fun AnnotationTool.toDrawingTool(): DrawingTool = when (this) {
    AnnotationTool.HandDraw -> DrawingTool.HandDraw
    AnnotationTool.StraightLine -> DrawingTool.StraightLine
    AnnotationTool.Rectangle -> DrawingTool.Rectangle
    AnnotationTool.Ellipse -> DrawingTool.Ellipse
}

/**
 * Returns the colour held in this pen colour's value.
 */
fun AnnotationPenColor.toColor(): Color = value
