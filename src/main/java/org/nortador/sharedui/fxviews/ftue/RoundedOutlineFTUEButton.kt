package org.nortador.sharedui.fxviews.ftue

import javafx.scene.control.Button

/** The outlined button of the tutorial, styled like the white dialog button. */
class RoundedOutlineFTUEButton(text: String) : Button(text) {
    init {
        styleClass.add("button-dialog-white")
    }
}
