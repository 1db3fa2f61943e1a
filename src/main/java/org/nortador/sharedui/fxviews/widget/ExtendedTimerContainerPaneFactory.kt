/*
 * Builds timer container panes by combining each caller's timer flow and suspend click handlers
 * with the coroutine scope and localization flow given at construction.
 */
package org.nortador.sharedui.fxviews.widget

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import org.nortador.core.spacecontextservice.model.LocalizationContext
import org.nortador.timers.domain.ExtendedTimer

/**
 * Holds the scope and localization flow shared by every pane it builds, so callers pass only the
 * timer and its click callbacks.
 */
class ExtendedTimerContainerPaneFactory(
    private val viewModelScope: CoroutineScope,
    private val localizationContextFlow: StateFlow<LocalizationContext>
) {

    /**
     * Each call builds a new pane and caches nothing, so two calls with the same flow give two
     * separate panes.
     */
    fun create(
        timer: Flow<ExtendedTimer>,
        onTimerPlayPauseClicked: suspend () -> Unit,
        onTimerCompactClick: suspend () -> Unit,
        onTimerExpandClick: suspend () -> Unit,
        onTimerCloseClicked: suspend () -> Unit,
        onTimerHideClicked: suspend () -> Unit
    ): ExtendedTimerContainerPane {
        // The arguments are positional. The handlers share one type, so swapping two would still
        // compile but wire the wrong actions.
        return ExtendedTimerContainerPane(
            timer,
            viewModelScope,
            localizationContextFlow,
            onTimerPlayPauseClicked,
            onTimerCompactClick,
            onTimerExpandClick,
            onTimerCloseClicked,
            onTimerHideClicked
        )
    }
}
