package org.nortador.sharedui.viewmodels.usecases

import javafx.scene.paint.Color

/**
 * Declaration order fixes each value's ordinal, so inserting or reordering entries shifts later
 * ordinals.
 */
enum class AnnotationPenColor(val value: Color) {
    RED(Color.web("#E53935")), ORANGE(Color.web("#FB8C00")), YELLOW(Color.web("#FDD835")), GREEN(Color.web("#43A047")),
    BLUE(Color.web("#1E88E5")), PURPLE(Color.web("#8E24AA")), BLACK(Color.BLACK), WHITE(Color.WHITE)
}
