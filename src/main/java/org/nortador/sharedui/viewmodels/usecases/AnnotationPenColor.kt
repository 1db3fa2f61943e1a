package org.nortador.sharedui.viewmodels.usecases

import javafx.scene.paint.Color

/**
 * Declaration order fixes each value's ordinal, so inserting or reordering entries shifts later
 * ordinals. [value] is the colour the pen draws with.
 */
enum class AnnotationPenColor(val value: Color) {
    RED(Color.RED), ORANGE(Color.ORANGE), YELLOW(Color.YELLOW), GREEN(Color.GREEN), BLUE(Color.BLUE),
    PURPLE(Color.PURPLE), BLACK(Color.BLACK), WHITE(Color.WHITE)
}
