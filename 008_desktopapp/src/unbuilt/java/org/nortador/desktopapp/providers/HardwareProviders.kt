/*
 * Waits until the USB provider and the native button provider are registered and accessibility
 * permissions are reported. It then calls back, or calls back at once if the configuration allows
 * starting without the keyboard or USB. Each provider flow retries its registration every 250 ms
 * and emits false after each failure. Each flow emits true once and completes after a success.
 * register suspends while it collects the combined flow. It runs onRegistered on every combined
 * emission that meets the condition, so the callback can fire more than once.
 */
package org.nortador.desktopapp.providers

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onStart
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.rcu.NativeButtonProvider
import org.nortador.desktopapp.coresdk.usb.USBProvider
import org.nortador.sharedui.viewmodels.usecases.ObserveAccessibilityPermissionsUseCase
import kotlin.time.Duration.Companion.milliseconds

class HardwareProviders(
    private val nativeButtonProvider: NativeButtonProvider,
    private val usbProvider: USBProvider,
    private val observeAccessibilityPermissionsUseCase: ObserveAccessibilityPermissionsUseCase,
    private val stageConfig: StageConfig,
    private val nativeLibrariesFolder: String
) {
    /**
     * Emitting false before each retry lets combine produce values while USB registration keeps
     * failing.
     */
    private val usbRegisteredFlow = flow {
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

    private val keyboardListenerRegisteredFlow = flow {
        while (true) {
            if (nativeButtonProvider.register(nativeLibrariesFolder)) {
                emit(true)
                break
            } else {
                emit(false)
                delay(250.milliseconds)
            }
        }
    }

    suspend fun register(onRegistered: () -> Unit) {
        // combine emits only after all three sources have emitted at least once. onStart requests
        // permissions just before the permission flow is collected.
        combine(
            observeAccessibilityPermissionsUseCase.accessibilityPermissionsAreGranted
                .onStart { observeAccessibilityPermissionsUseCase.onPermissionsRequested() },
            keyboardListenerRegisteredFlow,
            usbRegisteredFlow,
        ) { accessibilityPermissionsGranted, keyboardListenerRegistered, usbRegistered ->
            if (
                (accessibilityPermissionsGranted && keyboardListenerRegistered && usbRegistered) ||
                stageConfig.applicationConfig.startWithoutKeyboardOrUsb
            ) {
                // For example, if startWithoutKeyboardOrUsb is true, the first combined emission
                // (false, false, false) already triggers this callback.
                onRegistered()
            }

            // This extra registration attempt also runs when only the permissions are missing,
            // even if the keyboard listener is already registered.
            if (!keyboardListenerRegistered || !accessibilityPermissionsGranted) {
                nativeButtonProvider.register(nativeLibrariesFolder)
            }

            if (!usbRegistered) {
                usbProvider.register()
            }
        }.collect()
    }
}
