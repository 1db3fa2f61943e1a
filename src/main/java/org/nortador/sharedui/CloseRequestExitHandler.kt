/*
 * Ends the process with status 0, whatever button type it receives.
 */
package org.nortador.sharedui

import javafx.scene.control.ButtonType
import kotlin.system.exitProcess

private object CloseRequestExitHandler : (ButtonType) -> Unit {
    /**
     * exitProcess never returns normally.
     */
    override fun invoke(type: ButtonType) = exitProcess(0)
}
