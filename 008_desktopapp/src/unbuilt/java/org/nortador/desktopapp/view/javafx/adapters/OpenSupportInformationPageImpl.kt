/*
 * Gathers dongle and remote hardware details, app configuration and diagnostic flags, then shows
 * them as read-only text in a modal support dialog. invoke reads the USB data in an IO coroutine
 * and puts Strings.SUPPORT_NOT_AVAILABLE in place of each missing value. It then posts to the
 * JavaFX thread, where the shown flag lets only one dialog in at a time and the remaining fields
 * are read while building a SupportInformationView. That view formats everything through getText
 * and blocks in showAndWait until the dialog closes, after which the flag is cleared.
 */
package org.nortador.desktopapp.view.javafx.adapters

import java.util.concurrent.atomic.AtomicBoolean

import javafx.application.Platform
import javafx.beans.value.ObservableValue
import javafx.scene.control.Alert
import javafx.scene.control.ButtonBar
import javafx.scene.control.ButtonType
import javafx.scene.control.TextArea
import javafx.scene.layout.GridPane
import javafx.stage.Modality

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.nortador.common.crashreporter.CrashReporter
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.usb.USBStaticDataProvider
import org.nortador.desktopapp.http.Diagnostic
import org.nortador.desktopapp.service.DiagnosticService
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.desktopapp.storage.modernimpl.PreferencesFileStorage
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.utils.SilentlyIgnoredUiException
import org.nortador.sharedui.utils.runUiRetrying
import org.nortador.sharedui.viewmodels.usecases.ObserveRcuBatteryLevelUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenSupportInformationPage

class OpenSupportInformationPageImpl(
    private val stageConfig: StageConfig,
    private val preferences: PreferencesFileStorage,
    private val deviceDataDao: DeviceDataDao,
    private val usbStaticDataProvider: USBStaticDataProvider,
    private val observeRcuBatteryLevelUseCase: ObserveRcuBatteryLevelUseCase,
    private val diagnosticService: DiagnosticService,
) : OpenSupportInformationPage {

    // Guards against opening several support dialogs at once
    private val shown = AtomicBoolean(false)

    /**
     * Holds a ready-made string for every field, plus the Diagnostic object, whose flags are only
     * turned into text when getText runs.
     */
    inner class SupportInformationView(
        private val version: String,
        private val environment: String,
        private val region: String,
        private val deviceId: String,
        private val dongleMacAddress: String,
        private val remoteMacAddress: String,
        private val batteryLevel: String,
        private val dongleHWVersion: String,
        private val dongleFWVersion: String,
        private val remoteHWVersion: String,
        private val remoteFWVersion: String,
        private val diagnostics: Diagnostic,
    ) {
        fun show() {
            // The text is read-only so the report cannot be altered, and wrapping keeps long lines
            // inside the dialog width.
            val textArea = TextArea(getText()).apply {
                isEditable = false
                isWrapText = true
            }

            val gridPane = GridPane().apply {
                maxWidth = Double.MAX_VALUE
                add(textArea, 0, 0)
            }

            // AlertType.NONE brings no buttons of its own, so the list is cleared and a single
            // close button with CANCEL_CLOSE data is added, which also lets the window's close
            // action dismiss the dialog. The header is removed so only the text area shows.
            val aboutView = Alert(Alert.AlertType.NONE).apply {
                buttonTypes.clear()
                buttonTypes.add(ButtonType(Strings.SUPPORT_CLOSE, ButtonBar.ButtonData.CANCEL_CLOSE))
                initModality(Modality.WINDOW_MODAL)
                title = Strings.SUPPORT_INFORMATION
                dialogPane.content = gridPane
                headerText = null
            }

            // Whenever the dialog window loses focus, it asks for focus back, so the dialog keeps
            // focus while it is open.
            val showFocusListener: (ObservableValue<out Boolean>, Boolean, Boolean) -> Unit = { _, _, focused ->
                if (!focused) aboutView.dialogPane.scene.window.requestFocus()
            }
            aboutView.dialogPane.scene.window.focusedProperty().addListener(showFocusListener)
            try {
                // showAndWait is passed to runUiRetrying with 10, 100L and a predicate that
                // matches only IllegalStateException. JavaFX raises that exception when
                // showAndWait is called at a moment it is not allowed, such as during animation or
                // layout processing.
                runUiRetrying(10, 100L, { it is IllegalStateException }) {
                    aboutView.showAndWait()
                }
            } catch (ex: IllegalStateException) {
                CrashReporter.getInstance().captureException(
                    SilentlyIgnoredUiException(
                        "Unable to display About dialog",
                        ex,
                    )
                )
            }
        }

        // trimIndent strips the shared leading indent, so the diagnostics entries keep four extra
        // spaces compared with the other lines.
        private fun getText() = """
                DesktopAppId: $deviceId
                Version: $version
                Environment: $environment
                Region: $region

                Dongle hardware version: $dongleHWVersion
                Dongle firmware version: $dongleFWVersion
                Dongle MAC address: $dongleMacAddress
                Remote hardware version: $remoteHWVersion
                Remote firmware version: $remoteFWVersion
                Remote MAC address: $remoteMacAddress
                Remote battery level: $batteryLevel

                Diagnostics:
                    Nortador dongle attached: ${diagnostics.isUsbDongleAttached.printBoolean()}
                    HTTP Server started: ${diagnostics.isWebServerStarted.printBoolean()}
                    Connected to Chrome Extension: ${diagnostics.isBrowserConnected.printBoolean()}
                    User logged in: ${diagnostics.isUserLoggedIn.printBoolean()}
                    User has a valid subscription: ${diagnostics.isUserSubscriptionValid.printBoolean()}
                    Connected to Nortador cloud services: ${diagnostics.isCloudConnected.printBoolean()}
                    Accessibility permissions granted: ${diagnostics.areAccessibilityPermissionsEnabled.printBoolean()}
                    Microphone permissions granted: ${diagnostics.areMicrophonePermissionsEnabled.printBoolean()}
                """.trimIndent()

        // Turns each flag into TRUE or FALSE.
        private fun Boolean.printBoolean() = this.toString().uppercase()
    }

    /**
     * Returns at once: each call starts a new coroutine on the IO dispatcher, so the hardware
     * queries do not run on the JavaFX thread.
     */
    override fun invoke() {
        CoroutineScope(Dispatchers.IO).launch {
            // These are declared without initializers and assigned exactly once below. apply runs
            // its block exactly once, which lets the compiler accept val assignment inside it.
            val dongleHWVersion: String
            val dongleFWVersion: String
            val dongleMacAddress: String
            val remoteHWVersion: String
            val remoteFWVersion: String
            val remoteMacAddress: String
            val remoteBatteryLevel: String
            // dongleSpecs may return null, so this is nullable inside apply. Each version falls
            // back to SUPPORT_NOT_AVAILABLE when the specs, the version or its value is null.
            usbStaticDataProvider.dongleSpecs().apply {
                dongleHWVersion = this?.hardwareVersion?.value ?: Strings.SUPPORT_NOT_AVAILABLE
                dongleFWVersion = this?.firmwareVersion?.value ?: Strings.SUPPORT_NOT_AVAILABLE
            }
            dongleMacAddress = usbStaticDataProvider.dongleMacAddress() ?: Strings.SUPPORT_NOT_AVAILABLE
            usbStaticDataProvider.remoteSpecs().apply {
                remoteHWVersion = this?.hardwareVersion?.value ?: Strings.SUPPORT_NOT_AVAILABLE
                remoteFWVersion = this?.firmwareVersion?.value ?: Strings.SUPPORT_NOT_AVAILABLE
                // The battery level is read only when remote specs exist. With no remote specs it
                // shows as not available, whatever the use case holds.
                remoteBatteryLevel = this?.let { observeRcuBatteryLevelUseCase.batteryLevel.toString() } ?: Strings.SUPPORT_NOT_AVAILABLE
            }
            remoteMacAddress = usbStaticDataProvider.remoteMacAddress() ?: Strings.SUPPORT_NOT_AVAILABLE

            // The dialog has to be built on the JavaFX thread, so the collected strings are handed
            // over through runLater.
            Platform.runLater {
                // showAndWait keeps a nested event loop running, so a second invoke can reach this
                // line while a dialog is open. compareAndSet makes that call do nothing instead of
                // stacking another dialog.
                if (!shown.compareAndSet(false, true)) return@runLater
                // Region, app version, environment, device id and diagnostics are read here on the
                // JavaFX thread, when the dialog is built, not in the IO coroutine.
                SupportInformationView(
                    version = stageConfig.applicationConfig.appVersion,
                    environment = stageConfig.applicationConfig.appEnv.name,
                    region = preferences.region?.toString() ?: Strings.SUPPORT_NOT_AVAILABLE,
                    deviceId = deviceDataDao.get().deviceId,
                    dongleMacAddress = dongleMacAddress,
                    remoteMacAddress = remoteMacAddress,
                    batteryLevel = remoteBatteryLevel,
                    dongleHWVersion = dongleHWVersion,
                    dongleFWVersion = dongleFWVersion,
                    remoteHWVersion = remoteHWVersion,
                    remoteFWVersion = remoteFWVersion,
                    diagnostics = diagnosticService.diagnostic,
                ).show()
                // Reached once show returns, after the dialog closes or fails to appear, so the
                // next invoke can open it again.
                shown.set(false)
            }
        }
    }
}
