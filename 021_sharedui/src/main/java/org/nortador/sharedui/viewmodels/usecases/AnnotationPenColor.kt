package org.nortador.sharedui.viewmodels.usecases

/**
 * Declaration order fixes each value's ordinal, so inserting or reordering entries shifts later
 * ordinals.
 */
enum class AnnotationPenColor {
    RED, ORANGE, YELLOW, GREEN, BLUE, PURPLE, BLACK, WHITE
}
