/*
 * Hands each emitted widget state, unfiltered, to the owner's solo container through
 * changeWidgetState.
 */
package org.nortador.sharedui

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.fxviews.models.WidgetState

internal class WidgetStateCollector(private val owner: SoloDesktopApplicationBase) : FlowCollector<WidgetState> {
    override suspend fun emit(value: WidgetState) {
        owner.soloContainer.changeWidgetState(value)
    }
}
