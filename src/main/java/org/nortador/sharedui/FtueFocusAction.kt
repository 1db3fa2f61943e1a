/*
 * When invoked as a suspending action, activates the captured stage and requests focus for it
 * through the owner's UI helper.
 */
package org.nortador.sharedui

import javafx.stage.Stage
import kotlinx.coroutines.CoroutineScope
import org.nortador.sharedui.fxviews.utils.activateAndRequestFocus

internal class FtueFocusAction(
    private val stage: Stage,
    private val owner: SoloDesktopApplicationBase,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        activateAndRequestFocus(stage, owner.uiHelper)
    }
}
