/*
 * Turns a ScreenState flow into a Unit flow. Collecting it collects the source through
 * ScreenStateMappingCollector, so layout runs once per emitted state.
 */
package org.nortador.sharedui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.viewmodels.usecases.ScreenState

class ScreenStateMappingFlow(
    private val source: Flow<ScreenState>,
    private val base: SoloDesktopApplicationBase
) : Flow<Unit> {
    override suspend fun collect(collector: FlowCollector<Unit>) {
        return source.collect(ScreenStateMappingCollector(collector, base))
    }
}
