/*
 * JNA mapping of the native capture calls; getScreen fills a caller-supplied Screen in place.
 */
package org.nortador.solouihelper

import com.sun.jna.Library

internal interface SoloNativeScreenCaptureHelper : Library {
  fun captureScreen(screen: Screen, x: Int, y: Int, w: Int, h: Int): String

  fun getScreenCount(): Int

  fun getScreen(i: Int, screen: Screen)
}
