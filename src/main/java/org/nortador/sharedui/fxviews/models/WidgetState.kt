/*
 * Visibility flags for the timer, toolbar and toolbar popup; the popup defaults to hidden.
 */
package org.nortador.sharedui.fxviews.models

data class WidgetState(
    val isTimerVisible: Boolean,
    val isToolbarVisible: Boolean,
    val isToolbarPopupVisible: Boolean = false
)
