package org.nortador.desktopapp.providers

import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onStart
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.rcu.NativeButtonProvider
import org.nortador.desktopapp.coresdk.usb.USBProvider
import org.nortador.desktopapp.startup.early.impl.NativeLibrariesManager
import org.nortador.sharedui.viewmodels.usecases.ObserveAccessibilityPermissionsUseCase

/**
 * Provides a mechanism to register various hardware providers required for the application.
 * This class ensures that keyboard, accessibility permissions, and USB registrations
 * are verified and initialized before running further operations.
 *
 * @property nativeButtonProvider Used to handle interactions with the native buttons and check keyboard listener registration status.
 * @property usbProvider Used to manage USB connections and check their registration status.
 * @property observeAccessibilityPermissionsUseCase Observes and verifies permissions required for accessibility features.
 * @property stageConfig Represents the configuration details of the application stage.
 * @property nativeLibrariesFolder Specifies the path to the native libraries folder.
 */
class HardwareProviders(
    private val nativeButtonProvider: NativeButtonProvider,
    private val usbProvider: USBProvider,
    private val observeAccessibilityPermissionsUseCase: ObserveAccessibilityPermissionsUseCase,
    private val stageConfig: StageConfig,
    private val nativeLibrariesFolder: String = NativeLibrariesManager.getNativeLibrariesFolder().absolutePath,
) {

    /**
     * Emits false and retries every 250 ms until registration succeeds, then emits true and
     * completes.
     */
    private val usbRegisteredFlow: Flow<Boolean> = flow {
        while (true) {
            if (usbProvider.register()) {
                emit(true)
                break
            } else {
                emit(false)
                delay(250.milliseconds)
            }
        }
    }
    /**
     * Same retry loop as the USB flow, but true is emitted after the loop ends, once registration
     * has succeeded.
     */
    private val keyboardListenerRegisteredFlow: Flow<Boolean> = flow {
        while (true) {
            if (nativeButtonProvider.register(nativeLibrariesFolder)) {
                break
            } else {
                emit(false)
                delay(250.milliseconds)
            }
        }
        emit(true)
    }

    /**
     * Suspends until all three combined flows complete. onRegistered can run on every later
     * emission, so callers must tolerate repeated calls.
     */
    suspend fun register(onRegistered: () -> Unit) {
        // combine waits for a first value from each flow. Permissions are requested in onStart,
        // before their state is first collected.
        combine(
            // List of registrations
            observeAccessibilityPermissionsUseCase.accessibilityPermissionsAreGranted
                // Asking for permission
                .onStart { observeAccessibilityPermissionsUseCase.onPermissionsRequested() },
            keyboardListenerRegisteredFlow,
            usbRegisteredFlow
        ) { accessibilityPermissionsGranted, keyboardRegistered, usbRegistered ->
            // All registrations completed
            if ((accessibilityPermissionsGranted && keyboardRegistered && usbRegistered) ||
                stageConfig.applicationConfig.startWithoutKeyboardOrUsb) {
                onRegistered()
            }

            // Try again
            if (!keyboardRegistered || !accessibilityPermissionsGranted) {
                // This is an extra attempt on top of the retry loop, and it also runs when only
                // accessibility permission is missing.
                nativeButtonProvider.register(nativeLibrariesFolder)
            }
            if (!usbRegistered) {
                usbProvider.register()
            }
        }.collect()
    }
}
