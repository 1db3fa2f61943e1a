/*
 * Publishes each state the event's flow derives from the current one, suspending until that flow
 * completes.
 */
package org.nortador.sharedui.avatarmanager

import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent

internal suspend fun BaseAvatarStateManager.eventStateUpdate(event: BaseAvatarEvent) {
    event.produceState(_avatarStateData.value).collect {
        _avatarStateData.value = it
    }
}
