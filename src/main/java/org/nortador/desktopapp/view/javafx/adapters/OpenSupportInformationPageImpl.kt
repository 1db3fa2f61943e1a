/*
 * Gathers app, region, locale, device ID, USB dongle and remote details plus diagnostics, and
 * shows them in a read-only, copyable support dialog. invoke reads the cached USB values and the
 * current battery value on an IO thread, puts Strings.SUPPORT_NOT_AVAILABLE in place of each null
 * and records which ones were missing. It then builds and shows the view on the JavaFX thread.
 * While the dialog is open, background coroutines query the live provider for the missing values,
 * write them into the view's mutable fields and call refresh, which re-renders the text on the FX
 * thread.
 */
package org.nortador.desktopapp.view.javafx.adapters

import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

import javafx.application.Platform
import javafx.geometry.Pos
import javafx.scene.control.Alert
import javafx.scene.control.ButtonBar
import javafx.scene.control.ButtonType
import javafx.scene.control.TextArea
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.StackPane
import javafx.stage.Modality

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first

import org.nortador.common.crashreporter.CrashReporter
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.usb.USBRemoteInfoProvider
import org.nortador.desktopapp.coresdk.usb.USBStaticRemoteInfoProvider
import org.nortador.desktopapp.http.Diagnostic
import org.nortador.desktopapp.service.DiagnosticService
import org.nortador.desktopapp.service.localization.LocalizationService
import org.nortador.desktopapp.service.localization.region
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.sharedui.res.ImageResources
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.utils.SilentlyIgnoredUiException
import org.nortador.sharedui.utils.onClick
import org.nortador.sharedui.utils.runUiRetrying
import org.nortador.sharedui.viewmodels.usecases.ObserveRcuBatteryLevelUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenSupportInformationPage

class OpenSupportInformationPageImpl(
    private val stageConfig: StageConfig,
    private val localizationService: LocalizationService,
    private val deviceDataDao: DeviceDataDao,
    private val usbStaticRemoteInfoProvider: USBStaticRemoteInfoProvider,
    private val usbRemoteInfoProvider: USBRemoteInfoProvider,
    private val observeRcuBatteryLevelUseCase: ObserveRcuBatteryLevelUseCase,
    private val diagnosticService: DiagnosticService,
) : OpenSupportInformationPage {

    /**
     * All USB lookups run on IO threads in this scope, and UI work is posted back with
     * Platform.runLater.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * Set just before a dialog is built and cleared once view.show() returns. showAndWait blocks
     * inside a nested event loop, so a second invoke's runLater still runs while a dialog is open,
     * finds this true and returns without opening another.
     */
    private val shown = AtomicBoolean(false)

    override fun invoke() {
        scope.launch {
            // These flags record which values came back null, so the follow-up coroutine queries
            // only those.
            var remoteInfoMissingDongleSpecs = false
            var remoteInfoMissingDongleMacAddress = false
            var remoteInfoMissingRemoteSpecs = false
            var remoteInfoMissingRemoteMacAddress = false
            var remoteInfoMissingBatteryLevel = false

            // `also` runs before the elvis fallback, so the flag reflects the raw provider result.
            // For example, null dongleSpecs sets the flag and makes both dongle versions show the
            // not-available text.
            val dongleDeviceSpecs = usbStaticRemoteInfoProvider.dongleSpecs()
                .also { if (it == null) remoteInfoMissingDongleSpecs = true }
            val dongleHWVersion = dongleDeviceSpecs?.hardwareVersion?.version ?: Strings.SUPPORT_NOT_AVAILABLE
            val dongleFWVersion = dongleDeviceSpecs?.firmwareVersion?.version ?: Strings.SUPPORT_NOT_AVAILABLE
            val dongleMacAddress = usbStaticRemoteInfoProvider.dongleMacAddress()
                .also { if (it == null) remoteInfoMissingDongleMacAddress = true }
                ?: Strings.SUPPORT_NOT_AVAILABLE
            val remoteDeviceSpecs = usbStaticRemoteInfoProvider.remoteSpecs()
                .also { if (it == null) remoteInfoMissingRemoteSpecs = true }
            val remoteHWVersion = remoteDeviceSpecs?.hardwareVersion?.version ?: Strings.SUPPORT_NOT_AVAILABLE
            val remoteFWVersion = remoteDeviceSpecs?.firmwareVersion?.version ?: Strings.SUPPORT_NOT_AVAILABLE
            // Takes a snapshot of the flow's current value without waiting; null means no reading
            // yet.
            val remoteBatteryLevel = observeRcuBatteryLevelUseCase.batteryLevel.value
                .also { if (it == null) remoteInfoMissingBatteryLevel = true }
                ?.toString() ?: Strings.SUPPORT_NOT_AVAILABLE
            val remoteMacAddress = usbStaticRemoteInfoProvider.remoteMacAddress()
                .also { if (it == null) remoteInfoMissingRemoteMacAddress = true }
                ?: Strings.SUPPORT_NOT_AVAILABLE
            // JavaFX controls must be created and shown on the FX application thread.
            Platform.runLater {
                if (!shown.compareAndSet(false, true)) return@runLater

                val version = stageConfig.applicationConfig.appVersion
                val environment = stageConfig.applicationConfig.appEnv.name
                val region = localizationService.region?.toString() ?: Strings.SUPPORT_NOT_AVAILABLE
                // Turns the stored language tag into a display name in the default locale, e.g.
                // "fr-FR" becomes "French" under an English default.
                val locale = Locale.forLanguageTag(localizationService.localizationContextFlow.value.locale).displayLanguage
                // deviceId and diagnostics are captured once here, so refresh can update only the
                // hardware and battery fields.
                val view = SupportInformationView(
                    version = version,
                    environment = environment,
                    region = region,
                    locale = locale,
                    deviceId = deviceDataDao.get().deviceId,
                    dongleMacAddress = dongleMacAddress,
                    remoteMacAddress = remoteMacAddress,
                    batteryLevel = remoteBatteryLevel,
                    dongleHWVersion = dongleHWVersion,
                    dongleFWVersion = dongleFWVersion,
                    remoteHWVersion = remoteHWVersion,
                    remoteFWVersion = remoteFWVersion,
                    diagnostics = diagnosticService.getDiagnostic(),
                )

                // Query the remote info that was missing and update the view
                scope.launch {
                    // This coroutine is launched before view.show() because show blocks until the
                    // dialog closes, so it runs while the dialog is open. A value whose live query
                    // also returns null keeps its not-available text.
                    if (remoteInfoMissingDongleSpecs) {
                        usbRemoteInfoProvider.getDongleSpecs()?.let {
                            view.dongleHWVersion = it.hardwareVersion.version
                            view.dongleFWVersion = it.firmwareVersion.version
                        }
                    }
                    if (remoteInfoMissingDongleMacAddress) {
                        usbRemoteInfoProvider.getDongleMacAddress()?.let { view.dongleMacAddress = it }
                    }
                    if (remoteInfoMissingRemoteSpecs) {
                        usbRemoteInfoProvider.getRemoteSpecs()?.let {
                            view.remoteHWVersion = it.hardwareVersion.version
                            view.remoteFWVersion = it.firmwareVersion.version
                        }
                    }
                    if (remoteInfoMissingRemoteMacAddress) {
                        usbRemoteInfoProvider.getRemoteMacAddress()?.let { view.remoteMacAddress = it }
                    }
                    // Called even if nothing changed. If textArea does not exist yet, refresh
                    // skips the update, but show reads the updated fields when it builds the text.
                    view.refresh()
                }
                // Asks for a fresh reading, then waits up to 10 000 ms for the first non-null
                // level. On timeout withTimeoutOrNull yields null and the text stays unchanged.
                if (remoteInfoMissingBatteryLevel) {
                    scope.launch {
                        observeRcuBatteryLevelUseCase.triggerRefresh()
                        withTimeoutOrNull(10_000L) {
                            observeRcuBatteryLevelUseCase.batteryLevel.first { it != null }
                        }?.let {
                            view.batteryLevel = it.toString()
                            view.refresh()
                        }
                    }
                }
                // Blocks in showAndWait until the dialog is closed, so the flag below is cleared
                // only after that.
                view.show()

                // Allow the page to be opened again
                shown.set(false)
            }
        }
    }

    /**
     * Inner class, so it shares the outer scope's lifetime. Fields the follow-up lookups may
     * update are public vars; the rest are fixed at construction.
     */
    inner class SupportInformationView(
        private val version: String,
        private val environment: String,
        private val region: String,
        private val locale: String,
        private val deviceId: String,
        var dongleMacAddress: String,
        var remoteMacAddress: String,
        var batteryLevel: String,
        var dongleHWVersion: String,
        var dongleFWVersion: String,
        var remoteHWVersion: String,
        var remoteFWVersion: String,
        private val diagnostics: Diagnostic,
    ) {
        /**
         * Assigned only in show; refresh checks isInitialized because lookups may finish before
         * show runs.
         */
        private lateinit var textArea: TextArea

        fun show() {
            // The text area starts with the field values current at this moment.
            textArea = TextArea(getText())
            textArea.isEditable = false
            textArea.isWrapText = true
            // The icon loads at 16×16 with aspect ratio kept and smooth scaling. pickOnBounds
            // makes its whole bounding box clickable, transparent pixels included.
            val copyButton = ImageView(Image(ImageResources.icCopy, 16.0, 16.0, true, true)).apply {
                fitHeight = 16.0
                fitWidth = 16.0
                isPreserveRatio = true
                isCache = true
                isPickOnBounds = true
                styleClass.add("close-button")
            }
            // Copies the area's current text, including refreshed values, to the AWT system
            // clipboard; a null owner means no lost-ownership callback.
            copyButton.onClick {
                val stringSelection = StringSelection(textArea.text)
                val clipboard = Toolkit.getDefaultToolkit().systemClipboard
                clipboard.setContents(stringSelection, null)
            }

            val pane = StackPane().apply {
                maxWidth = Double.MAX_VALUE
                children.addAll(textArea, copyButton)
            }
            // The icon is pinned top-right, then shifted 24 px left and 10 px down so it sits
            // inside the text area's corner.
            StackPane.setAlignment(copyButton, Pos.TOP_RIGHT)
            copyButton.translateX = -24.0
            copyButton.translateY = 10.0

            // Type NONE has no default buttons, so a single CANCEL_CLOSE button is added; it also
            // lets the window's close control dismiss the dialog.
            val aboutView = Alert(Alert.AlertType.NONE).apply {
                buttonTypes.clear()
                buttonTypes.add(ButtonType(Strings.SUPPORT_CLOSE, ButtonBar.ButtonData.CANCEL_CLOSE))
                initModality(Modality.WINDOW_MODAL)
                title = Strings.SUPPORT_INFORMATION
                dialogPane.content = pane
                headerText = null
                dialogPane.scene.stylesheets.add(this@SupportInformationView.javaClass.getResource("/styles/solo.css")?.toExternalForm())
                // Clicking anywhere outside the dialog removes its focus and closes it.
                dialogPane.scene.window.focusedProperty().addListener { _, _, isFocused ->
                    if (!isFocused) {
                        close()
                    }
                }
            }
            // Dialog.showAndWait throws IllegalStateException when called during animation or
            // layout processing. The arguments give 10 tries 100 apart with a handler that accepts
            // that exception. If it still escapes, it is reported to CrashReporter wrapped in
            // SilentlyIgnoredUiException instead of being thrown.
            try {
                runUiRetrying(
                    retries = 10,
                    delay = 100,
                    exceptionHandler = { it is IllegalStateException },
                    block = aboutView::showAndWait,
                )
            } catch (ex: IllegalStateException) {
                CrashReporter.getInstance().captureException(SilentlyIgnoredUiException("Unable to display About dialog", ex))
            }
        }

        /**
         * Posted with runLater because the callers run on IO coroutine threads.
         */
        fun refresh() {
            Platform.runLater {
                if (this::textArea.isInitialized) {
                    textArea.text = getText()
                }
            }
        }

        /**
         * Rebuilds the full text from the current field values on every call. A blank email, null
         * sub or null organization prints as "-".
         */
        private fun getText(): String {
            val isDongleAttached = printBoolean(diagnostics.isUsbDongleAttached)
            val isWebServerStarted = printBoolean(diagnostics.isWebServerStarted)
            val isBrowserConnected = printBoolean(diagnostics.isBrowserConnected)
            val isUserLoggedIn = printBoolean(diagnostics.isUserLoggedIn)
            val isUserSubscriptionValid = printBoolean(diagnostics.isUserSubscriptionValid)
            val email = diagnostics.userEmail.ifBlank { "-" }
            val sub = diagnostics.userSub ?: "-"
            val organization = diagnostics.organization ?: "-"

            return """
                DesktopAppId: $deviceId
                Version: $version
                Environment: $environment
                Region: $region
                Locale: $locale

                Dongle hardware version: $dongleHWVersion
                Dongle firmware version: $dongleFWVersion
                Dongle MAC address: $dongleMacAddress
                Remote hardware version: $remoteHWVersion
                Remote firmware version: $remoteFWVersion
                Remote MAC address: $remoteMacAddress
                Remote battery level: $batteryLevel

                Diagnostics:
                    Orvane dongle attached: $isDongleAttached
                    HTTP Server started: $isWebServerStarted
                    Connected to Chrome Extension: $isBrowserConnected
                    User logged in: $isUserLoggedIn
                    User has a valid subscription: $isUserSubscriptionValid
                    Email: $email
                    Sub: $sub
                    Organization: $organization
                    Connected to Orvane cloud services: ${printBoolean(diagnostics.isCloudConnected)}
                    Accessibility permissions granted: ${printBoolean(diagnostics.areAccessibilityPermissionsEnabled)}
                    Microphone permissions granted: ${printBoolean(diagnostics.areMicrophonePermissionsEnabled)}
                """.trimIndent()
        }

        /**
         * Prints in upper case, e.g. true becomes "TRUE".
         */
        private fun printBoolean(value: Boolean) =
            value.toString().uppercase()
    }
}
