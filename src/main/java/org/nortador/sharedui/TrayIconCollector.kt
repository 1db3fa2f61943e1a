/*
 * Copies each emitted tray icon state onto the tray icon; when there is no tray icon, emissions
 * are ignored.
 */
package org.nortador.sharedui

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.viewmodels.usecases.TrayIconState

class TrayIconCollector<T>(private val base: SoloDesktopApplicationBase) :
  FlowCollector<TrayIconState> {
  override suspend fun emit(value: TrayIconState) {
    base.trayIcon?.state = value
  }
}
