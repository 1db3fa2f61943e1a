/*
 * Shows a read-only support dialog with the app version, environment, device ID, dongle and remote
 * MAC addresses and remote battery level. invoke reads the three USB values on an IO coroutine,
 * then moves to the JavaFX thread to build a SupportInformationView and block in its show until
 * the dialog closes. The shared AtomicBoolean shown allows one dialog at a time. A request that
 * arrives while one is open is dropped, not queued.
 */
package org.nortador.desktopapp.view.javafx.adapters

import java.util.concurrent.atomic.AtomicBoolean

import javafx.application.Platform
import javafx.scene.control.Alert
import javafx.scene.control.ButtonBar
import javafx.scene.control.ButtonType
import javafx.scene.control.TextArea
import javafx.scene.layout.GridPane
import javafx.stage.Modality

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.usb.USBProvider
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.sharedui.viewmodels.usecases.OpenSupportInformationPage

class OpenSupportInformationPageImpl(
    private val stageConfig: StageConfig,
    private val deviceDataDao: DeviceDataDao,
    private val usbProvider: USBProvider
) : OpenSupportInformationPage {
    inner class SupportInformationView
        (
        private val version: String,
        private val environment: String,
        private val deviceId: String,
        private val dongleMacAddress: String,
        private val remoteMacAddress: String,
        private val batteryLevel: String
    ) {
        fun show() {
            val textArea = TextArea(text)
            textArea.isEditable = false
            textArea.isWrapText = true

            val gridPane = GridPane()
            gridPane.maxWidth = Double.MAX_VALUE
            gridPane.add(textArea, 0, 0)

            val aboutView = Alert(Alert.AlertType.NONE)
            // A single CANCEL_CLOSE button lets the window's own close control and Escape dismiss
            // the dialog too.
            aboutView.buttonTypes.clear()
            aboutView.buttonTypes.add(ButtonType("Close", ButtonBar.ButtonData.CANCEL_CLOSE))
            aboutView.initModality(Modality.WINDOW_MODAL)
            aboutView.title = "About Acme Desk"
            aboutView.dialogPane.content = gridPane
            aboutView.headerText = null

            // Close the dialog as soon as its window loses focus
            val property = aboutView.dialogPane.scene.window.focusedProperty()
            property.addListener { _, _, isFocused ->
                if (!isFocused) aboutView.close()
            }

            // showAndWait runs a nested event loop, so this returns only after the dialog closes,
            // which keeps shown true for the dialog's whole lifetime.
            aboutView.showAndWait()
        }

        // Built once when the view is constructed; trimIndent strips the shared leading spaces and
        // the blank first and last lines, leaving six left-aligned "key: value" lines.
        private val text: String = """
                DesktopAppId: $deviceId
                Version: $version
                Environment: $environment
                Dongle MAC address: $dongleMacAddress
                Remote MAC address: $remoteMacAddress
                Remote battery level: $batteryLevel
                """ .trimIndent()
    }
    // Prevents the page from being shown more than once at the same time
    private val shown = AtomicBoolean(false)
    override fun invoke() {
        CoroutineScope(Dispatchers.IO).launch {
            // These reads run off the FX thread; a null battery level stays null through
            // ?.toString() and is shown as "not available" below, like a null MAC address.
            val remoteBatteryLevel = usbProvider.getRemoteBatteryLevel()?.toString();
            val remoteMacAddress = usbProvider.getRemoteMacAddress();
            val dongleMacAddress = usbProvider.getDongleMacAddress();

            Platform.runLater {
                // Checked on the FX thread after the USB reads. If a first dialog is still open, a
                // second call reaches this point inside that dialog's nested loop, finds true and
                // returns without showing anything.
                if (!shown.compareAndSet(false, true)) return@runLater
                val infoPage =
                    SupportInformationView(
                        stageConfig.applicationConfig.appVersion,
                        stageConfig.applicationConfig.appEnv.name,
                        deviceId = deviceDataDao.get().deviceId,
                        dongleMacAddress = dongleMacAddress ?: "not available",
                        remoteMacAddress = remoteMacAddress ?: "not available",
                        batteryLevel = remoteBatteryLevel ?: "not available"
                    )
                infoPage.show()
                // if we show the page successfully, we need to set it false at some time
                shown.set(false)
            }
        }
    }
}
