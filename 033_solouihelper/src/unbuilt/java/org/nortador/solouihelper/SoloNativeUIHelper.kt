/*
 * JNA maps these three string-to-int functions onto a native library.
 */
package org.nortador.solouihelper

import com.sun.jna.Library

interface SoloNativeUIHelper: Library {

    fun setWindowFlags(windowTitle: String): Int

    fun minimize(appName: String): Int

    fun restore(appName: String): Int

}
