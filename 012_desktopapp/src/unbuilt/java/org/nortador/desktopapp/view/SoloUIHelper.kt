/*
 * Adapts the injected org.nortador.solouihelper.SoloUIHelper to the shared UIHelper interface by
 * forwarding each window operation to it, and passes in the application name wherever the
 * underlying call takes one.
 */
package org.nortador.desktopapp.view

import org.nortador.sharedui.utils.UIHelper
import org.nortador.sharedui.viewmodels.usecases.GetApplicationName

class SoloUIHelper(
    private val helper: org.nortador.solouihelper.SoloUIHelper,
    private val getApplicationName: GetApplicationName
) :
    UIHelper {
    /**
     * The name is looked up again on every call rather than stored when this object is built.
     */
    override fun setWindowFlags() = helper.setWindowFlags(getApplicationName())

    fun activateWindow() = helper.activateWindow()
    fun show() = helper.moveToFront()
    fun deactivateWindow() = helper.deactivateWindow()
    fun unHide() = helper.unHide()

    fun minimize() = helper.minimize(getApplicationName())

    fun restore() = helper.restore(getApplicationName())

    override fun activateWindow(windowTitle: String) = helper.activateWindow(windowTitle)
}
