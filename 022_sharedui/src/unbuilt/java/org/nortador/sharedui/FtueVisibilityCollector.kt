/*
 * Turns a flow of Boolean visibility flags into showFtue or hideFtue calls on the application.
 */
package org.nortador.sharedui

import kotlinx.coroutines.flow.FlowCollector

private class FtueVisibilityCollector(private val application: SoloDesktopApplicationBase) :
    FlowCollector<Boolean> {
    override suspend fun emit(visible: Boolean) {
        // Repeated equal flags repeat the call, since the previous value is not kept or compared.
        if (visible) {
            application.showFtue()
        } else {
            application.hideFtue()
        }
    }
}
