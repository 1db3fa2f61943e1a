/*
 * Pushes a changed screen list into CurrentScreenState, reusing the active screen index it already
 * holds.
 */
package org.nortador.sharedui.viewmodels.usecases

import javafx.collections.ListChangeListener
import javafx.stage.Screen

private class ScreenListChangeHandler(
    private val thisApply: CurrentScreenState,
    val c: ListChangeListener.Change<out Screen>,
) {
    suspend fun invokeSuspend() {
        // c.list is the whole list after the change, not just the added or removed items.
        thisApply.updateScreenState(
            activeScreenIndex = thisApply.getApplicationScreen.activeScreenIndex,
            screens = c.list,
        )
    }
}
