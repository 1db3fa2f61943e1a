package org.nortador.sharedui.annotations

import javafx.scene.paint.Color

import org.nortador.sharedui.viewmodels.usecases.AnnotationPenColor
import org.nortador.sharedui.viewmodels.usecases.AnnotationTool

/**
 * Exhaustive when: a new AnnotationTool entry will not compile until it is mapped here.
 */
fun AnnotationTool.toDrawingTool(): DrawingTool = when (this) {
    AnnotationTool.HandDraw -> DrawingTool.HandDraw
    AnnotationTool.StraightLine -> DrawingTool.StraightLine
    AnnotationTool.Rectangle -> DrawingTool.Rectangle
    AnnotationTool.Ellipse -> DrawingTool.Ellipse
}

/**
 * Returns the pen's own Color unchanged.
 */
fun AnnotationPenColor.toColor(): Color = value
