/*
 * Maps the annotation use-case enums one-to-one, by matching name, onto JavaFX colors and drawing
 * tools.
 */
package org.nortador.sharedui.annotations

import javafx.scene.paint.Color

import org.nortador.sharedui.viewmodels.usecases.AnnotationPenColor
import org.nortador.sharedui.viewmodels.usecases.AnnotationTool

/**
 * Extension function to convert an [AnnotationPenColor] to a JavaFX [Color].
 */
fun AnnotationPenColor.toColor(): Color {
    // The when has no else branch, so adding a pen color fails to compile until it is mapped here.
    return when (this) {
        AnnotationPenColor.RED -> Color.RED
        AnnotationPenColor.ORANGE -> Color.ORANGE
        AnnotationPenColor.YELLOW -> Color.YELLOW
        AnnotationPenColor.GREEN -> Color.GREEN
        AnnotationPenColor.BLUE -> Color.BLUE
        AnnotationPenColor.PURPLE -> Color.PURPLE
        AnnotationPenColor.BLACK -> Color.BLACK
        AnnotationPenColor.WHITE -> Color.WHITE
    }
}

/**
 * Extension function to convert an [AnnotationTool] to a [DrawingTool].
 */
fun AnnotationTool.toDrawingTool() : DrawingTool {
    // This mapping is exhaustive in the same way: each AnnotationTool case has a DrawingTool of
    // the same name.
    return when (this) {
        AnnotationTool.HandDraw -> DrawingTool.HandDraw
        AnnotationTool.StraightLine -> DrawingTool.StraightLine
        AnnotationTool.Rectangle -> DrawingTool.Rectangle
        AnnotationTool.Ellipse -> DrawingTool.Ellipse
    }
}
