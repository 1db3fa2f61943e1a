package org.nortador.solouihelper

import com.sun.jna.Library

/**
 * Native window operations, implemented by the platform-specific helpers.
 */
interface SoloNativeUIHelper : Library {

    /**
     * JNA binds each method to the native function of the same name.
     */
    fun setWindowFlags(windowTitle: String): Int

    fun minimize(appName: String): Int

    fun restore(appName: String): Int

    fun restoreAndActivate(windowTitle: String): Int

}
