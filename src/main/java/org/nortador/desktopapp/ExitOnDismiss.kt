/*
 * Dialog dismiss handler that ignores its dialog and exits with status 0.
 */
package org.nortador.desktopapp

import kotlin.system.exitProcess
import org.nortador.sharedui.fxviews.utils.BaseDialog

internal val exitOnDismiss = { _: BaseDialog ->
    exitProcess(0)
}
