/*
 * No-argument callback that passes each call on to the application's close-request handler.
 */
package org.nortador.sharedui

class CloseRequestAction(
    private val app: SoloDesktopApplicationBase
) : () -> Unit {
    override fun invoke() {
        app.handleCloseRequest()
    }
}
