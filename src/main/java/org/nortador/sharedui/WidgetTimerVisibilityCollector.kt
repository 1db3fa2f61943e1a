package org.nortador.sharedui

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects timer visibility changes and forwards them to the widget view model.
 */
internal class WidgetTimerVisibilityCollector(
    private val app: SoloDesktopApplicationBase,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Every value, true or false, goes unchanged to the widget view model.
        app.widgetViewModel.onTimerVisibilityChanged(value)
    }
}
