package org.nortador.sharedui.viewmodels.usecases

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

enum class RCUButton { MIC, OVERLAY, BACK, IGNORED }

sealed interface RCUEvent {
    val button: RCUButton

    data class ButtonPressed(override val button: RCUButton) : RCUEvent
    data class ButtonReleased(override val button: RCUButton) : RCUEvent
}

interface ObserveRCUEventsUseCase {
    val rcuEvents: Flow<RCUEvent>
}

interface ObserveRCUConnectionCheckUseCase {
    /** true while the remote is not seen working and its driver has to be installed. */
    val findMyRemoteDriverRequiredStatus: Flow<Boolean>
}

interface ObserveDongleConnectionStateUseCase {
    val isDongleConnected: StateFlow<Boolean>
}

interface FirmwareUpdatedUseCase {
    val notifyUserOfUpdate: Flow<Boolean>
    val events: Flow<org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent>
    suspend fun updateFirmware()
}
