/*
 * Collects dongle and remote details on an IO coroutine, then switches to the JavaFX thread to
 * show a read-only support dialog with them plus the app version, environment and device id. Any
 * detail the USB provider returns as null is shown as the NOT_AVAILABLE text. An atomic flag
 * guards the dialog, so a call made while one is already open shows nothing.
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
import org.nortador.desktopapp.coresdk.usb.USBStaticDataProvider
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.sharedui.viewmodels.usecases.ObserveRcuBatteryLevelUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenSupportInformationPage

class OpenSupportInformationPageImpl(
    private val stageConfig: StageConfig,
    private val deviceDataDao: DeviceDataDao,
    private val usbStaticDataProvider: USBStaticDataProvider,
    private val observeRcuBatteryLevelUseCase: ObserveRcuBatteryLevelUseCase,
) : OpenSupportInformationPage {

    companion object {
        /**
         * Shown for every detail that comes back null; for example, a null dongleSpecs() gives
         * this text for both dongle versions.
         */
        const val NOT_AVAILABLE = "not available"
    }

    // Prevents more than one alert from being shown at the same time
    private val shown = AtomicBoolean(false)

    override fun invoke() {
        // invoke returns at once, and the USB reads run in a new coroutine on the IO dispatcher so
        // they do not block the caller.
        CoroutineScope(Dispatchers.IO).launch {
            val dongleSpecs = usbStaticDataProvider.dongleSpecs()
            val dongleHWVersion = dongleSpecs?.hardwareVersion ?: NOT_AVAILABLE
            val dongleFWVersion = dongleSpecs?.firmwareVersion ?: NOT_AVAILABLE
            val dongleMacAddress = usbStaticDataProvider.dongleMacAddress() ?: NOT_AVAILABLE
            val remoteSpecs = usbStaticDataProvider.remoteSpecs()
            val remoteHWVersion = remoteSpecs?.hardwareVersion ?: NOT_AVAILABLE
            val remoteFWVersion = remoteSpecs?.firmwareVersion ?: NOT_AVAILABLE
            // The battery level is read only when remote specs were found, so a null remoteSpecs
            // shows NOT_AVAILABLE whatever the level is.
            val remoteBatteryLevel = remoteSpecs?.let {
                observeRcuBatteryLevelUseCase.batteryLevel.toString()
            } ?: NOT_AVAILABLE
            val remoteMacAddress = usbStaticDataProvider.remoteMacAddress() ?: NOT_AVAILABLE
            // JavaFX controls must be created on the FX application thread, so the dialog is built
            // there once every value is collected.
            Platform.runLater {
                // Only the call that flips the flag from false to true opens a dialog; calls
                // arriving while it is open are dropped, not queued.
                if (shown.compareAndSet(false, true)) {
                    SupportInformationView(
                        version = stageConfig.applicationConfig.appVersion,
                        environment = stageConfig.applicationConfig.appEnv.name,
                        deviceId = deviceDataDao.get().deviceId,
                        dongleMacAddress = dongleMacAddress,
                        remoteMacAddress = remoteMacAddress,
                        batteryLevel = remoteBatteryLevel,
                        dongleHWVersion = dongleHWVersion,
                        dongleFWVersion = dongleFWVersion,
                        remoteHWVersion = remoteHWVersion,
                        remoteFWVersion = remoteFWVersion,
                    ).show()
                    // showAndWait blocks until the dialog closes, so the flag is cleared only then
                    // and the next invoke can show the dialog again.
                    shown.set(false)
                }
            }
        }
    }

    inner class SupportInformationView(
        private val version: String,
        private val environment: String,
        private val deviceId: String,
        private val dongleMacAddress: String,
        private val remoteMacAddress: String,
        private val batteryLevel: String,
        private val dongleHWVersion: String,
        private val dongleFWVersion: String,
        private val remoteHWVersion: String,
        private val remoteFWVersion: String,
    ) {
        fun show() {
            // A non-editable text area still lets the user select and copy the details.
            val textArea = TextArea(getText())
            textArea.isEditable = false
            textArea.isWrapText = true
            GridPane().apply {
                maxWidth = Double.MAX_VALUE
                add(textArea, 0, 0)
            }.also { content ->
                Alert(Alert.AlertType.NONE).apply {
                    buttonTypes.clear()
                    // A JavaFX dialog can be closed from its window controls only if it has a
                    // cancel-type button, so CANCEL_CLOSE matters beyond labelling the sole
                    // button.
                    buttonTypes.add(ButtonType("Close", ButtonBar.ButtonData.CANCEL_CLOSE))
                    initModality(Modality.WINDOW_MODAL)
                    title = "About Nortador Origin"
                    dialogPane.content = content
                    // A null header removes the header area, leaving only the text.
                    headerText = null
                    // Closing on focus loss dismisses the dialog when the user clicks elsewhere,
                    // which also ends showAndWait and resets the guard.
                    dialogPane.scene.window.focusedProperty()
                        .addListener { _, _, focused ->
                            if (!focused) close()
                        }
                }.showAndWait()
            }
        }

        /**
         * trimIndent removes the shared indent and the blank first and last lines, so each field
         * starts its own line at column zero.
         */
        private fun getText() = """
                DesktopAppId: $deviceId
                Version: $version
                Environment: $environment
                Dongle hardware version: $dongleHWVersion
                Dongle firmware version: $dongleFWVersion
                Dongle MAC address: $dongleMacAddress
                Remote hardware version: $remoteHWVersion
                Remote firmware version: $remoteFWVersion
                Remote MAC address: $remoteMacAddress
                Remote battery level: $batteryLevel
                """.trimIndent()
    }
}
