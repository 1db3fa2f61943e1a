/*
 * Wraps the app as a no-argument function that forwards each call to onTrayIconClicked.
 */
package org.nortador.sharedui

/**
 * Function reference to [SoloDesktopApplicationBase.onTrayIconClicked].
 */
internal class TrayIconClickedReference(val app: SoloDesktopApplicationBase) : (() -> Unit) {
    override fun invoke() {
        app.onTrayIconClicked()
    }
}
