package org.nortador.sharedui.utils

/**
 * Native window operations of the host system. The Int results are the native codes, -1 on failure.
 */
interface UIHelper {
    fun setWindowFlags()
    fun activateWindow()
    fun activateWindow(windowTitle: String): Int
    /** Brings the app window to the front. */
    fun show()
    fun deactivateWindow(): Int
    fun unHide()
    fun minimize(): Int
    fun restore(): Int
}

/**
 * A UI failure that is reported but does not stop the app.
 */
class SilentlyIgnoredUiException(message: String, cause: Throwable) : Exception(message, cause)
