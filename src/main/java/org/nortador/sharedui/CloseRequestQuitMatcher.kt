/*
 * Tests with equals whether a dialog response is the quit button given at construction.
 */
package org.nortador.sharedui

import javafx.scene.control.ButtonType

private data class CloseRequestQuitMatcher(private val quitButton: ButtonType): (ButtonType) -> Boolean {
    override fun invoke(response: ButtonType) = response == quitButton
}
