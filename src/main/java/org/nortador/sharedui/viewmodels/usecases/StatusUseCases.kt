package org.nortador.sharedui.viewmodels.usecases

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface ObserveConnectionStateUseCase {
    val isConnected: StateFlow<Boolean>
}

/** Last connection state seen, kept for those that must not wait for the debounced one. */
interface ObserveConnectionStateCircuitBreakerUseCase {
    val isConnected: StateFlow<Boolean>
    fun update(newValue: Boolean)
}

interface ObserveBrowserExtensionConnectionStateUseCase {
    val isBrowserExtensionConnected: StateFlow<Boolean>
}

interface ObserveAccessibilityPermissionsUseCase {
    val accessibilityPermissionsAreGranted: StateFlow<Boolean>
    fun onPermissionsRequested()
}

interface ObserveMicrophonePermissionsStateUseCase {
    val hasRecordPermissions: StateFlow<Boolean>
    fun requestRecordPermission()
}

interface ObserveUsbAccessUseCase {
    val isUsbAccessAvailable: StateFlow<Boolean>
}

interface ObserveMacOsStartupItemNotificationUseCase {
    val isShown: Flow<Boolean>
}

interface ObserveRestartErrorUseCase {
    val notifyRestartError: Flow<Unit>
    suspend fun triggerNotifyRestartError()
}

enum class LocalServerError { WRONG_REGION }

interface ObserveLocalServerErrors {
    val errors: Flow<LocalServerError>
    suspend fun onError(errorCode: String)
}

interface AccessibilityPermissionsRestartReminderUseCase {
    val notifyUserAccessibilityPermissionsRestartReminder: Flow<Boolean>
    fun keyboardHookRegistrationFailed(failed: Boolean)
}

interface ApplicationUpdatedUseCase {
    val notifyUserOfUpdate: Flow<Boolean>
    suspend fun userNotifiedOfUpdate()
}

interface ApplicationUpdateAvailableUseCase {
    /** Number of updates waiting; 0 when none. */
    val notifyUserOfUpdateAvailable: Flow<Int>
}

sealed interface TrayIconState
data object Normal : TrayIconState
data object Warning : TrayIconState
data object Outage : TrayIconState
