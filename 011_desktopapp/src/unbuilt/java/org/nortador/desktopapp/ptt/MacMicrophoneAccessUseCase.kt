/*
 * Reports and requests macOS microphone access. Before Mojave, access counts as granted; otherwise
 * the status comes from getPermissionStatus. hasRecordPermissions polls that status once a second
 * in the given scope, starting eagerly at construction, and a collector started in init logs each
 * value it takes. requestRecordPermission shows the system prompt or opens the privacy settings
 * pane, depending on the current status.
 */
package org.nortador.desktopapp.ptt

import java.net.URI

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn

import mu.KotlinLogging

import org.nortador.desktopapp.view.wrapper.DesktopWrapper
import org.nortador.sharedui.viewmodels.usecases.ObserveMicrophonePermissionsStateUseCase
import org.nortador.soundrecorder.permissions.PermissionStatus
import org.nortador.soundrecorder.permissions.mac.GetMacOSVersion
import org.nortador.soundrecorder.permissions.mac.GetPermissionStatus
import org.nortador.soundrecorder.permissions.mac.MacOSVersion
import org.nortador.soundrecorder.permissions.mac.PermissionType
import org.nortador.soundrecorder.permissions.mac.RequestAccessForPermissionType

class MacMicrophoneAccessUseCase(
    private val desktopWrapper: DesktopWrapper,
    private val getPermissionStatus: GetPermissionStatus,
    private val requestAccessForPermissionType: RequestAccessForPermissionType,
    private val getMacOSVersion: GetMacOSVersion,
    scope: CoroutineScope = CoroutineScope(Dispatchers.IO)
) :
    ObserveMicrophonePermissionsStateUseCase {

    /**
     * Queried afresh on every call: for the initial StateFlow value, for each poll and for each
     * request.
     */
    private fun getMicrophonePermissions(): PermissionStatus {
        return if (getMacOSVersion() < MacOSVersion.Mojave) PermissionStatus.Granted
        else getPermissionStatus(PermissionType.Microphone)
    }

    private val logger = KotlinLogging.logger { }

    /**
     * Runs for the life of the scope; StateFlow drops repeated equal values, so subscribers and
     * the logger see only changes, e.g. false to true after the user grants access.
     */
    override val hasRecordPermissions: StateFlow<Boolean> = flow {
        emit(getMicrophonePermissions() == PermissionStatus.Granted)
        while (true) {
            delay(1000L)
            emit(getMicrophonePermissions() == PermissionStatus.Granted)
        }
    }.stateIn(
        scope,
        SharingStarted.Eagerly,
        getMicrophonePermissions() == PermissionStatus.Granted
    )

    init {
        scope.launch {
            hasRecordPermissions
                .collectLatest { logger.info { "Has record permission? $it" } }
        }
    }

    override fun requestRecordPermission() {
        val microphonePermissions = getMicrophonePermissions()
        when {
            microphonePermissions == PermissionStatus.NotDetermined -> {
                requestAccessForPermissionType(PermissionType.Microphone)
            }
            microphonePermissions == PermissionStatus.Denied -> {
                desktopWrapper.browse(URI(OPEN_MIC_PERMISSIONS_URI))
            }
            // Statuses not matched here fall through with no action, since the when is used as a
            // statement.
            microphonePermissions == PermissionStatus.Granted -> {}
        }
    }

    companion object {
        const val OPEN_MIC_PERMISSIONS_URI = "x-apple.systempreferences:com.apple.preference.security?Privacy_Microphone"
    }
}
