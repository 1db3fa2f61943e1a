package org.nortador.desktopapp.view.javafx.adapters

import javafx.application.Platform
import javafx.scene.input.Clipboard
import javafx.scene.input.ClipboardContent
import org.nortador.sharedui.viewmodels.usecases.CopyScreenCaptureText

class CopyScreenCaptureTextImpl : CopyScreenCaptureText {
    override fun invoke(text: String) = Platform.runLater {
        Clipboard.getSystemClipboard().setContent(ClipboardContent().apply { putString(text) })
    }
}
