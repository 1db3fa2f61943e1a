/*
 * Drops expired errors from an error-notification state, publishes the rest, and sleeps until the
 * soonest expiry before checking again; once none remain it hands the state to onDismiss.
 */
package org.nortador.sharedui.avatarmanager

import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import org.nortador.sharedui.avatarmanager.state.BaseAvatarState
import org.nortador.sharedui.avatarmanager.statedata.AvatarStateData

internal suspend fun BaseAvatarStateManager.errorAutoDismiss(state: AvatarStateData) {
    if (state.baseAvatarStateData.avatarState != BaseAvatarState.AvatarErrorNotification) return
    var currentState = state
    while (true) {
        val now = AvatarTimeProvider.currentTimeInMs
        val updatedErrorList = currentState.baseAvatarStateData.errorList.filterNot {
            // A dismissAt of -1 never expires: with now at 1000, errors at 900 and 1000 go, while
            // 1500 and -1 stay.
            it.dismissAt != -1L && it.dismissAt <= now
        }
        currentState = currentState.copyFor(
            currentState.baseAvatarStateData.copy(errorList = updatedErrorList)
        )
        if (updatedErrorList.isEmpty()) {
            onDismiss(currentState)
            return
        }
        _avatarStateData.value = currentState
        updatedErrorList
            .filter { it.dismissAt != -1L }
            .sortedBy { it.dismissAt }
            .firstOrNull()?.let {
                // In that example this waits 500 ms; if only -1 errors remain, it suspends until
                // cancelled.
                delay(it.dismissAt - now)
            } ?: awaitCancellation()
    }
}
