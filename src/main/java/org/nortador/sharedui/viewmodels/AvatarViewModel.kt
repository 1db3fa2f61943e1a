package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.flow.StateFlow
import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent
import org.nortador.sharedui.avatarmanager.statedata.AvatarStateData
import org.nortador.sharedui.utils.BaseViewModel

interface AvatarViewModel : BaseViewModel {
    val avatarState: StateFlow<AvatarStateData>
    fun onAvatarEvent(event: BaseAvatarEvent)
    fun onXioBallClick()
    fun onDisambiguationEscapeClick()
    fun onErrorCloseClicked(errorId: Long)
}
