/*
 * Wraps the base's close-request handling as a no-argument callback.
 */
package org.nortador.sharedui

class SoloDesktopApplicationBaseStart9 internal constructor(
    private val base: SoloDesktopApplicationBase,
) : Function0<Unit> {
    public override operator fun invoke() {
        base.handleCloseRequest()
    }
}
