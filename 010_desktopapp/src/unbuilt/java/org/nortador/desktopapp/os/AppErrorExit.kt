/*
 * Shows a modal JavaFX alert and then ends the process with the given exit status. Both
 * exitWithDialog overloads take one path: hide the splash screen, pick the title, button label and
 * alert type from the dialog type, show the alert, then run exitBlock.
 */
package org.nortador.desktopapp.os

import javafx.application.Platform
import javafx.scene.control.Alert
import javafx.scene.control.ButtonType
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.splash.SplashScreen

object AppErrorExit {

    fun exitWithDialog(status: ExitStatus, message: String, exitBlock: (ExitStatus) -> Unit = ::exit) =
        exitWithDialog(status, DialogType.Fatal, message, exitBlock)

    fun exitWithDialog(
        status: ExitStatus,
        dialogType: DialogType,
        message: String,
        exitBlock: (ExitStatus) -> Unit = ::exit
    ) {
        // The work is queued onto the JavaFX application thread, so the call returns at once and
        // the dialog and exit happen later.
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
            Alert(type, message, ButtonType(buttonTitle)).apply {
                this.title = title
                headerText = null
                // This call blocks until the user closes the dialog, so exitBlock runs only after
                // that.
                showAndWait()
            }

            exitBlock(status)
        }
    }

    fun exit(status: ExitStatus) {
        System.exit(status.status)
        // This line is reached only if System.exit returns, and the throw keeps the caller from
        // going on.
        throw RuntimeException("System.exit returned normally, while it was supposed to halt JVM.")
    }
}
