/*
 * A Button with the button-rounded style class and the label Start.
 */
package org.nortador.sharedui.fxviews.ftue

import javafx.scene.control.Button

class RoundedButton : Button() {
    init {
        styleClass.add("button-rounded")
        text = "Start"
    }
}
