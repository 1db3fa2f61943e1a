/*
 * Shows a modal fatal or informational message and then ends the process through an exit callback,
 * which defaults to System.exit. When the splash screen is up, it is hidden on the JavaFX thread
 * before the alert. Otherwise the JavaFX alert runs directly on the FX thread or is scheduled
 * there. If that check or scheduling throws, a Swing dialog is shown instead. Both dialog paths
 * call the callback only after the dialog is closed.
 */
package org.nortador.desktopapp.os

import javafx.application.Platform
import javafx.scene.control.Alert
import javafx.scene.control.ButtonType
import javax.swing.JOptionPane
import javax.swing.UIManager
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.splash.SplashScreen

object AppErrorExit {

  /**
   * Shorthand that always uses the Fatal dialog type.
   */
  fun exitWithDialog(status: ExitStatus, message: String, exitBlock: (ExitStatus) -> Unit = this::exit) {
    exitWithDialog(status, DialogType.Fatal, message, exitBlock)
  }

  fun exitWithDialog(status: ExitStatus, dialogType: DialogType, message: String, exitBlock: (ExitStatus) -> Unit = this::exit) {
    if (SplashScreen.isSplashVisible()) {
      // This path has no Swing fallback; a failure inside the scheduled block is not caught here.
      Platform.runLater{
        SplashScreen.hide()
        showDialogAndExit(dialogType, message, exitBlock, status)
      }
    }
    else {
      // Fall back to a Swing dialog if JavaFX can't be used.
      runCatching {
        if (Platform.isFxApplicationThread()) {
          showDialogAndExit(dialogType, message, exitBlock, status)
        }
        else {
          Platform.runLater {
            showDialogAndExit(dialogType, message, exitBlock, status)
          }
        }
      }.onFailure {
        showUglyDialogAndExit(dialogType, message, exitBlock, status)
      }
    }
  }

  private fun showDialogAndExit(dialogType: DialogType, message: String, exitBlock: (ExitStatus) -> Unit, status: ExitStatus) {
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
    val error = Alert(type, message, ButtonType(buttonTitle)).apply {
      this.title = title
      headerText = null
    }
    // showAndWait blocks until the dialog closes; a failure is swallowed so the exit still
    // happens.
    runCatching { error.showAndWait() }
    exitBlock(status)
  }

  private fun showUglyDialogAndExit(dialogType: DialogType, message: String, exitBlock: (ExitStatus) -> Unit, status: ExitStatus) {
    val title = when (dialogType) {
      DialogType.Fatal -> Strings.DIALOG_FATAL_ERROR_TITLE
      DialogType.Informational -> Strings.DIALOG_INFORMATION_TITLE
    }
    val iconType = when (dialogType) {
      DialogType.Fatal -> JOptionPane.ERROR_MESSAGE
      DialogType.Informational -> JOptionPane.INFORMATION_MESSAGE
    }
    val icon = when (dialogType) {
      DialogType.Fatal -> UIManager.getIcon("OptionPane.errorIcon")
      DialogType.Informational -> UIManager.getIcon("OptionPane.informationIcon")
    }
    val buttonTitle = when (dialogType) {
      DialogType.Fatal -> Strings.DIALOG_FATAL_ERROR_BUTTON
      DialogType.Informational -> Strings.DIALOG_INFORMATION_BUTTON
    }
    val buttons = arrayOf<Any>(buttonTitle)
    // Option type -1 with a single custom button shows just that button; the call blocks until the
    // dialog is dismissed.
    JOptionPane.showOptionDialog(null, message, title, -1, iconType, icon, buttons, null)
    exitBlock(status)
  }

  /**
   * Returning Nothing lets callers use this wherever an expression of any type is expected.
   */
  fun exit(status: ExitStatus): Nothing {
    System.exit(status.status)
    // Only reached if System.exit returns, and it keeps the Nothing return type valid.
    throw RuntimeException("System.exit returned normally, while it was supposed to halt JVM.")
  }
}
