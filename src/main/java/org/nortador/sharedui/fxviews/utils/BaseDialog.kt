package org.nortador.sharedui.fxviews.utils

import javafx.scene.Parent
import javafx.scene.Scene
import javafx.scene.paint.Color
import javafx.stage.Modality
import javafx.stage.Stage
import javafx.stage.StageStyle

/**
 * A modal, always-on-top dialog without window decorations, styled by /styles/solo.css.
 * [showDialog] returns once the dialog is hidden.
 */
abstract class BaseDialog {
    abstract val contentView: Parent

    private val stage by lazy {
        Stage(StageStyle.TRANSPARENT).apply {
            initModality(Modality.APPLICATION_MODAL)
            isAlwaysOnTop = true
            scene = Scene(contentView).apply {
                fill = Color.TRANSPARENT
                BaseDialog::class.java.getResource("/styles/solo.css")?.let { stylesheets.add(it.toExternalForm()) }
            }
        }
    }

    fun showDialog() {
        stage.showAndWait()
    }

    fun hideDialog() {
        stage.hide()
    }
}
