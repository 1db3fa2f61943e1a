/*
 * Shows a modal JavaFX alert and then passes an exit status to a callback, which by default ends
 * the JVM. It first hides the splash screen so the alert is not left behind it. The dialog kind
 * selects the title, the button text and the alert icon together, and the shorter overload always
 * uses the fatal kind.
 */
package org.nortador.desktopapp.os

import javafx.application.Platform
import javafx.scene.control.Alert
import javafx.scene.control.ButtonType
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.splash.SplashScreen

object AppErrorExit {
    fun exitWithDialog(status: ExitStatus, message: String, exitBlock: (ExitStatus) -> Unit = ::exit) {
        return exitWithDialog(status, DialogType.Fatal, message, exitBlock)
    }

    fun exitWithDialog(
        status: ExitStatus,
        dialogType: DialogType,
        message: String,
        exitBlock: (ExitStatus) -> Unit = ::exit
    ) {
        // The work is queued on the JavaFX thread, so this call returns at once. The exit callback
        // runs on that thread only after the alert is closed, because showAndWait blocks until
        // then.
        Platform.runLater {
            SplashScreen.hide()

            val title = when (dialogType) {
                DialogType.Fatal -> Strings.DIALOG_FATAL_ERROR_TITLE
                DialogType.Informational -> Strings.DIALOG_INFORMATION_TITLE
            }

            val buttonTitle = when (dialogType) {
                DialogType.Fatal -> Strings.DIALOG_FATAL_ERROR_BUTTON
                DialogType.Informational -> Strings.DIALOG_INFORMATION_BUTTON
            }

            val type = when (dialogType) {
                DialogType.Fatal -> Alert.AlertType.ERROR
                DialogType.Informational -> Alert.AlertType.INFORMATION
            }

            Alert(
                type,
                message,
                ButtonType(buttonTitle)
            ).apply {
                this.title = title
                // A null header leaves only the title bar and the message text in the alert.
                this.headerText = null
            }.showAndWait()

            exitBlock(status)
        }
    }

    fun exit(status: ExitStatus) {
        System.exit(status.status) // JVM halt
        throw RuntimeException("System.exit returned normally, while it was supposed to halt JVM.") // This should not happen
    }
}
