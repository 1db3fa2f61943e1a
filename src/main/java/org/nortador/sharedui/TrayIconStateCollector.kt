/*
 * Applies each emitted tray icon state to the owner's tray icon. If no tray icon exists, the value
 * is dropped.
 */
package org.nortador.sharedui

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.viewmodels.usecases.TrayIconState

internal class TrayIconStateCollector(private val owner: SoloDesktopApplicationBase) : FlowCollector<TrayIconState> {
    override suspend fun emit(value: TrayIconState) {
        owner.trayIcon?.state = value
    }
}
