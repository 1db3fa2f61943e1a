/*
 * Shows a modal Swing dialog and then ends the JVM with the given status. The short form always
 * uses a fatal dialog. The dialog type picks the title, the icon and the label of the single
 * button. Once the user closes the dialog, control passes to exit, which calls System.exit. Both
 * functions return Nothing, so callers can use them where a value is expected.
 */
package org.nortador.desktopapp.os

import javax.swing.JOptionPane
import javax.swing.UIManager
import org.nortador.sharedui.splash.SplashScreen

object AppErrorExit {
    fun exitWithDialog(status: ExitStatus, message: String): Nothing = exitWithDialog(status, DialogType.Fatal, message)

    fun exitWithDialog(status: ExitStatus, dialogType: DialogType, message: String): Nothing {
        // Any exception from hiding the launch splash screen is swallowed, so the dialog and the
        // exit still run.
        runCatching { SplashScreen.hideLaunch {} }

        val title = when (dialogType) {
            DialogType.Fatal -> "Fatal error"
            DialogType.Informational -> "Action needed"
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
            DialogType.Fatal -> "Close Acme"
            DialogType.Informational -> "OK"
        }
        // The call blocks until the dialog is dismissed. Its returned choice is ignored because
        // there is only one button.
        JOptionPane.showOptionDialog(
            null,
            message,
            title,
            JOptionPane.DEFAULT_OPTION,
            iconType,
            icon,
            arrayOf(buttonTitle),
            null
        )
        exit(status)
    }

    fun exit(status: ExitStatus): Nothing {
        System.exit(status.status)
        // This line can't be called normally (in the case of non-mocked System.exit).
        throw RuntimeException("System.exit returned normally, while it was supposed to halt JVM.")
    }
}
