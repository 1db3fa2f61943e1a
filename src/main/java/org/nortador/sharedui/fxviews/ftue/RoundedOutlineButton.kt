package org.nortador.sharedui.fxviews.ftue

import javafx.scene.control.Button

/** An outlined, rounded option button (sticky notification options). */
class RoundedOutlineButton : Button() {
    init {
        styleClass.add("button-dialog-white")
    }
}
