/*
 * A cold flow that relays out the stage for each screen emitted upstream.
 */
package org.nortador.sharedui

import javafx.stage.Screen
import javafx.stage.Stage

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SoloDesktopApplicationBaseStart4Flow(
    private val upstream: Flow<Screen>,
    private val base: SoloDesktopApplicationBase,
    private val stage: Stage,
) : Flow<Unit> {
    public override suspend fun collect(collector: FlowCollector<Unit>) {
        // Each collect subscribes to the upstream again, with a new relayout collector wrapping
        // the caller's collector.
        upstream.collect(SoloDesktopApplicationBaseStart4FlowCollector(collector, base, stage))
    }
}
