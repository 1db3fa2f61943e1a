/*
 * Keeps the latest stage passed to setStage in a state flow, replacing any earlier one; it starts
 * out null.
 */
package org.nortador.sharedui.viewmodels.usecases

import javafx.stage.Stage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class ForceStageOnFront(viewModelScope: CoroutineScope) {
    private val stage = MutableStateFlow<Stage?>(null)

    init {
        viewModelScope.launch {
        }
    }

    fun setStage(stage: Stage) {
        this.stage.value = stage
    }
}
