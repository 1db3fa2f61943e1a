package org.nortador.sharedui.viewmodels.usecases

import org.nortador.sharedui.dice.domain.DiceResult

enum class AnnotationTool { HandDraw, StraightLine, Rectangle, Ellipse }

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
