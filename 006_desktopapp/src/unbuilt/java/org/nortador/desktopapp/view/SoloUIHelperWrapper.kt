package org.nortador.desktopapp.view

import org.nortador.desktopapp.reportToSentryWithLogs
import org.nortador.sharedui.utils.UIHelper
import org.nortador.sharedui.viewmodels.usecases.GetApplicationName
import org.nortador.solouihelper.SoloUIHelper

/**
 * Each helper call is wrapped so a thrown Throwable is reported rather than passed to the caller.
 */
class SoloUIHelperWrapper(
    private val helper: SoloUIHelper,
    private val getApplicationName: GetApplicationName
) : UIHelper {
    override fun setWindowFlags() {
        runCatching { helper.setWindowFlags(getApplicationName()) }
            .onFailure { it.reportToSentryWithLogs() }
    }

    fun activateWindow() {
        runCatching { helper.activateWindow() }
            .onFailure { it.reportToSentryWithLogs() }
    }

    fun show() {
        runCatching { helper.moveToFront() }
            .onFailure { it.reportToSentryWithLogs() }
    }

    /**
     * -1 is returned when the call throws.
     */
    fun deactivateWindow() = runCatching { helper.deactivateWindow() }
        .onFailure { it.reportToSentryWithLogs() }
        .getOrDefault(-1)

    fun unHide() {
        runCatching { helper.unHide() }
            .onFailure { it.reportToSentryWithLogs() }
    }

    /**
     * getApplicationName() runs inside runCatching, so a failure to get the name is also reported
     * and yields -1.
     */
    fun minimize() = runCatching { helper.minimize(getApplicationName()) }
        .onFailure { it.reportToSentryWithLogs() }
        .getOrDefault(-1)

    fun restore() = runCatching { helper.restore(getApplicationName()) }
        .onFailure { it.reportToSentryWithLogs() }
        .getOrDefault(-1)

    fun activateWindow(windowTitle: String) =
        runCatching { helper.activateWindow(windowTitle) }
            .onFailure { it.reportToSentryWithLogs() }
            .getOrDefault(-1)
}
