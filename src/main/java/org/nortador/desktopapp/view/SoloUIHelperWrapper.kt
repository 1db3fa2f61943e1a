/*
 * Adapts SoloUIHelper to UIHelper by wrapping every call in runCatching and sending failures to
 * reportToSentryWithLogs. Methods returning a value give -1 on failure, and the others just
 * return.
 */
package org.nortador.desktopapp.view

import org.nortador.desktopapp.reportToSentryWithLogs
import org.nortador.sharedui.utils.UIHelper
import org.nortador.sharedui.viewmodels.usecases.GetApplicationName
import org.nortador.solouihelper.SoloUIHelper

/**
 * Each soloUIHelper call is wrapped so a thrown Throwable is reported rather than passed to the caller.
 */
class SoloUIHelperWrapper(
    private val soloUIHelper: SoloUIHelper,
    private val solGetAppName: GetApplicationName
) : UIHelper {
    override fun setWindowFlags() {
        // The application name is fetched inside the catch, so a failure there is reported and no
        // flags are set.
        runCatching { soloUIHelper.setWindowFlags(solGetAppName()) }
            .onFailure(::reportToSentryWithLogs)
    }

    override fun activateWindow() {
        runCatching { soloUIHelper.activateWindow() }
            .onFailure(::reportToSentryWithLogs)
    }

    override fun show() {
        // show is carried out by moveToFront.
        runCatching { soloUIHelper.moveToFront() }
            .onFailure(::reportToSentryWithLogs)
    }

    /**
     * On success, soloUIHelper's own result is returned unchanged.
     */
    override fun deactivateWindow() = runCatching { soloUIHelper.deactivateWindow() }
        .onFailure(::reportToSentryWithLogs)
        .getOrDefault(-1)

    override fun unHide() {
        runCatching { soloUIHelper.unHide() }
            .onFailure(::reportToSentryWithLogs)
    }

    /**
     * solGetAppName() runs inside runCatching, so a failure to get the name is also reported
     * and yields -1.
     */
    override fun minimize() = runCatching { soloUIHelper.minimize(solGetAppName()) }
        .onFailure(::reportToSentryWithLogs)
        .getOrDefault(-1)

    /**
     * The name is fetched again on each call, as in minimize.
     */
    override fun restore() = runCatching { soloUIHelper.restore(solGetAppName()) }
        .onFailure(::reportToSentryWithLogs)
        .getOrDefault(-1)

    /**
     * This overload uses the given title instead of the application name.
     */
    override fun activateWindow(windowTitle: String) =
        runCatching { soloUIHelper.activateWindow(windowTitle) }
            .onFailure(::reportToSentryWithLogs)
            .getOrDefault(-1)
}
