/*
 * Exposes the spotlight overlay's visibility as a flow, with a setter to change it.
 */
package org.nortador.sharedui.screenselection

import kotlinx.coroutines.flow.StateFlow

interface SpotlightOverlayState {

    val isVisible: StateFlow<Boolean>

    fun setVisibility(visible: Boolean)

}
