/*
 * Holds an active screen index and returns a Screen; CurrentScreenState reads both whenever it
 * rebuilds its state.
 */
package org.nortador.sharedui.viewmodels.usecases

import javafx.stage.Screen

/**
 * Obtain the last used screen
 */
interface GetApplicationScreen {

    var activeScreenIndex: Int

    @Deprecated("Use CurrentScreenState.currentScreenState() instead", level = DeprecationLevel.WARNING, replaceWith = ReplaceWith("CurrentScreenState.currentScreenState()"))
    operator fun invoke(): Screen

}
