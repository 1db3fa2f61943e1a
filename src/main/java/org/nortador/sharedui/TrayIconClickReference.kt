/*
 * A function object that forwards a tray icon click to the application base's onTrayIconClicked.
 */
package org.nortador.sharedui

class TrayIconClickReference(private val receiver: SoloDesktopApplicationBase) : () -> Unit {
    override fun invoke() {
        receiver.onTrayIconClicked()
    }
}
