/*
 * Picks the UI helper by operating system: Windows loads the native library through JNA, and every
 * other system gets the no-op dummy.
 */
package org.nortador.solouihelper.window

import com.sun.jna.Native

import org.nortador.solouihelper.DummySoloNativeUIHelper
import org.nortador.solouihelper.OS
import org.nortador.solouihelper.OperatingSystem
import org.nortador.solouihelper.SoloNativeUIHelper

internal object SoloNativeUIHelperFactory {
  fun create(): SoloNativeUIHelper =
    when (OS.os) {
      OperatingSystem.Windows -> {
        // create keeps no instance of its own.
        Native.load("SoloNativeUIHelperNG", SoloNativeUIHelper::class.java)
      }
      else -> {
        DummySoloNativeUIHelper
      }
    }
}
