/*
 * Shows the FTUE when true arrives and hides it when false arrives, for every value including
 * repeats.
 */
package org.nortador.sharedui

import kotlinx.coroutines.flow.FlowCollector

internal data class FtueVisibilityCollector(private val app: SoloDesktopApplicationBase) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) = if (value) app.showFtue() else app.hideFtue()
}
