/*
 * Reports and requests microphone permission on macOS. A flow checks the permission every second
 * and is shared eagerly as a StateFlow seeded with an immediate check, and a coroutine started in
 * init logs its values. requestRecordPermission reads the current status each time. It requests
 * access on NotDetermined, browses to the settings URI on Denied and does nothing on Granted.
 */
package org.nortador.desktopapp.ptt

import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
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
) : ObserveMicrophonePermissionsStateUseCase {

    companion object {
        /**
         * Handed to desktopWrapper.browse when the permission status is Denied.
         */
        const val OPEN_MIC_PERMISSIONS_URI = "x-apple.systempreferences:com.apple.preference.security?Privacy_Microphone"
    }

    internal val logger = KotlinLogging.logger {}

    /**
     * Eager sharing starts polling on scope at construction, and the loop runs until scope is
     * cancelled. StateFlow skips equal values, so the init collector logs the seed and then only
     * changes.
     */
    override val hasRecordPermissions: StateFlow<Boolean> = flow {
        while (true) {
            emit(getMicrophonePermissions() == PermissionStatus.Granted)
            delay(1000)
        }
    }.stateIn(scope, SharingStarted.Eagerly, getMicrophonePermissions() == PermissionStatus.Granted)

    init {
        scope.launch {
            hasRecordPermissions.collectLatest {
                logger.info { "Has record permission? ${it}" }
            }
        }
    }

    override fun requestRecordPermission() {

        when (getMicrophonePermissions()) {
            PermissionStatus.NotDetermined -> requestAccessForPermissionType(PermissionType.Microphone)
            PermissionStatus.Denied -> desktopWrapper.browse(URI(OPEN_MIC_PERMISSIONS_URI))
            PermissionStatus.Granted -> {}
        }
    }

    private fun getMicrophonePermissions(): PermissionStatus {
        // Versions older than Mojave count as Granted without querying the permission API, so
        // requestRecordPermission does nothing there.
        return if (getMacOSVersion() < MacOSVersion.Mojave)
            PermissionStatus.Granted
        else getPermissionStatus(PermissionType.Microphone)
    }
}
