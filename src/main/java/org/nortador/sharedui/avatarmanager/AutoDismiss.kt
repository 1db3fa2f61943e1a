/*
 * Waits dismissAfter milliseconds and then dismisses with the same state; -1 means it never
 * dismisses itself.
 */
package org.nortador.sharedui.avatarmanager

import kotlinx.coroutines.delay
import org.nortador.sharedui.avatarmanager.statedata.AvatarStateData

internal suspend fun BaseAvatarStateManager.autoDismiss(state: AvatarStateData) {
    val duration = state.baseAvatarStateData.dismissAfter
    if (duration == -1L) return
    delay(duration)
    onDismiss(state)
}
