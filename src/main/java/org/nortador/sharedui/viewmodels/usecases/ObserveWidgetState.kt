/*
 * Exposes the current widget state as a StateFlow, so it always has a value.
 */
package org.nortador.sharedui.viewmodels.usecases

import kotlinx.coroutines.flow.StateFlow
import org.nortador.sharedui.fxviews.models.WidgetState

interface ObserveWidgetState {
    val widgetState: StateFlow<WidgetState>
}
