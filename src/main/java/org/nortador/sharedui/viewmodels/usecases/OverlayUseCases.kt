package org.nortador.sharedui.viewmodels.usecases

import org.nortador.sharedui.dice.domain.DiceResult

/**
 * Drawing tools of the annotations overlay, with the upper-case names a request may give for each.
 */
enum class AnnotationTool(val variants: Set<String>) {
    HandDraw(setOf("HANDDRAW", "HAND_DRAW", "PEN", "FREEHAND")),
    StraightLine(setOf("STRAIGHTLINE", "STRAIGHT_LINE", "LINE")),
    Rectangle(setOf("RECTANGLE", "SQUARE")),
    Ellipse(setOf("ELLIPSE", "CIRCLE", "OVAL")),
}

fun interface ShowAnnotationsUseCase { operator fun invoke() }
fun interface HideAnnotationsUseCase { operator fun invoke() }
fun interface UndoAnnotationsUseCase { operator fun invoke() }
fun interface RedoAnnotationsUseCase { operator fun invoke() }
fun interface ClearAnnotationsUseCase { operator fun invoke() }
fun interface ChangeAnnotationsPenColorUseCase { operator fun invoke(color: AnnotationPenColor) }
fun interface ChangeAnnotationsToolUseCase { operator fun invoke(tool: AnnotationTool) }
fun interface ShowSpotlightUseCase { operator fun invoke() }
fun interface HideSpotlightUseCase { operator fun invoke() }
fun interface UndoSpotlightUseCase { operator fun invoke() }
fun interface ShowDiceUseCase { operator fun invoke(results: List<DiceResult>) }
fun interface HideDiceUseCase { operator fun invoke() }
