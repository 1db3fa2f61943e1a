/*
 * Wraps the base's tray-icon click handler as a no-argument callback.
 */
package org.nortador.sharedui

class SoloDesktopApplicationBaseStart85 internal constructor(
    private val base: SoloDesktopApplicationBase,
) : Function0<Unit> {
    public override operator fun invoke() {
        base.onTrayIconClicked()
    }
}
