package org.nortador.sharedui.fxviews.avatar

import javafx.scene.control.Button
import javafx.scene.layout.HBox
import org.nortador.sharedui.avatarmanager.statedata.NortadorOption
import org.nortador.sharedui.utils.onClick

/** The row of option buttons of a transcript; each runs its option's action. */
class NortadorOptionContainer : HBox(8.0) {
    fun setButtons(options: List<NortadorOption>) {
        children.setAll(options.map { option ->
            Button(option.title).apply {
                styleClass += "button-dialog-white"
                onClick { option.action() }
            }
        })
    }
}
