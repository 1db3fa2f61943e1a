package org.nortador.desktopapp.ptt

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.nortador.sharedui.viewmodels.usecases.ObserveMicrophonePermissionsStateUseCase

/**
 * Hosts without a microphone permission (all but macOS): recording is always allowed.
 */
class GrantedMicrophoneAccessUseCase : ObserveMicrophonePermissionsStateUseCase {
    override val hasRecordPermissions: StateFlow<Boolean> = MutableStateFlow(true)
    override fun requestRecordPermission() = Unit
}
