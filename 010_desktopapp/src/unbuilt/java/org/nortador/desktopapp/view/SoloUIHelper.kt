/*
 * Wraps an org.nortador.solouihelper.SoloUIHelper and passes each window call through to it, maps
 * show to moveToFront, and supplies the current application name to setWindowFlags, minimize and
 * restore. The Int results come straight from the wrapped helper.
 */
package org.nortador.desktopapp.view

import org.nortador.sharedui.utils.UIHelper
import org.nortador.sharedui.viewmodels.usecases.GetApplicationName

class SoloUIHelper(private val helper: org.nortador.solouihelper.SoloUIHelper, private val getApplicationName: GetApplicationName) : UIHelper {
    override fun setWindowFlags() {
        helper.setWindowFlags(getApplicationName())
    }

    fun activateWindow() {
        helper.activateWindow()
    }

    fun show() {
        helper.moveToFront()
    }

    fun deactivateWindow(): Int = helper.deactivateWindow()

    fun unHide() {
        helper.unHide()
    }

    fun minimize(): Int = helper.minimize(getApplicationName())

    fun restore(): Int = helper.restore(getApplicationName())
}
