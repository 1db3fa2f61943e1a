package org.nortador.sharedui

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects FTUE visibility changes and shows/hides the FTUE.
 */
internal class FtueVisibilityCollector(
    private val app: SoloDesktopApplicationBase,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Every emission acts, so a repeated true calls showFtue again.
        if (value) app.showFtue() else app.hideFtue()
    }
}
