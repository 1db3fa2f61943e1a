package org.nortador.sharedui.viewmodels

import javafx.application.Platform
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.mapNotNull
import org.nortador.sharedui.fxviews.widget.ExtendedTimerContainerPane
import org.nortador.sharedui.fxviews.widget.ExtendedTimerContainerPaneFactory
import org.nortador.sharedui.timers.ExtendedTimersUI
import org.nortador.sharedui.viewmodels.usecases.CurrentScreenState
import org.nortador.sharedui.viewmodels.usecases.ExtendedTimersUseCase

/**
 * Opens one timer window per timer the timers UI adds, wired to the use case, and closes it when
 * the timer is removed. New windows open near the top-left corner of the current screen, each a
 * little lower and to the right of the previous one.
 */
class ExtendedTimersViewModel(
    private val extendedTimersUseCase: ExtendedTimersUseCase,
    private val paneFactory: ExtendedTimerContainerPaneFactory,
    private val currentScreenState: CurrentScreenState,
    ui: ExtendedTimersUI,
    scope: CoroutineScope,
) {
    private val panes = mutableMapOf<String, ExtendedTimerContainerPane>()

    init {
        ui.start(
            onAdd = { id -> Platform.runLater { open(id) } },
            onRemove = { id -> Platform.runLater { panes.remove(id)?.hide() } }
        )
    }

    private fun open(id: String) {
        if (panes.containsKey(id)) return
        val pane = paneFactory.create(
            timer = extendedTimersUseCase.timers.mapNotNull { timers -> timers.find { it.id == id } },
            onTimerPlayPauseClicked = { extendedTimersUseCase.playOrPause(id) },
            onTimerCompactClick = { extendedTimersUseCase.compact(id) },
            onTimerExpandClick = { extendedTimersUseCase.expand(id) },
            onTimerCloseClicked = { extendedTimersUseCase.cancel(id) },
            onTimerHideClicked = { extendedTimersUseCase.hide(id) }
        )
        val bounds = currentScreenState.getCurrentScreenVisualBounds()
        val offset = 16.0 + panes.size * 24.0
        pane.setPosition(bounds.minX + offset, bounds.minY + offset)
        panes[id] = pane
    }
}
