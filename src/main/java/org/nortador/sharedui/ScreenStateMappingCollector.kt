/*
 * Reacts to each screen state by resizing the container stage, placing it on that screen's visual
 * bounds, repositioning any FTUE stage and reconfiguring views. It then passes Unit downstream.
 */
package org.nortador.sharedui

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.fxviews.utils.setCoordinates
import org.nortador.sharedui.viewmodels.usecases.ScreenState

class ScreenStateMappingCollector<T>(
    private val collector: FlowCollector<Unit>,
    private val base: SoloDesktopApplicationBase
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        base.apply {
            // A value that is not a ScreenState throws ClassCastException here, before any stage
            // is changed.
            val screenState = value as ScreenState
            resizeStage(containerStage, soloContainer.calculatedWidth, soloContainer.calculatedHeight)
            containerStage.setCoordinates(screenState.screen.visualBounds)
            ftueStage?.let { setFtuePosition(it) }
            configureViewsForTheScreen()
            // Re-show a visible stage so it is redrawn at its new size and position
            if (containerStage.isShowing) {
                containerStage.hide()
                containerStage.show()
            }
        }
        // Downstream is signalled only after the layout work above has finished.
        collector.emit(Unit)
    }
}
