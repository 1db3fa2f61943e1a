/*
 * Stands in for the native capture library where none is loaded: each method only logs at trace
 * level and returns empty results.
 */
package org.nortador.solouihelper

import io.github.oshai.kotlinlogging.KotlinLogging

internal object DummySoloNativeScreenCaptureHelper : SoloNativeScreenCaptureHelper {
  private val logger = KotlinLogging.logger {}

  override fun captureScreen(screen: Screen, x: Int, y: Int, w: Int, h: Int): String {
    logger.trace {
      "Dummy implementation for captureScreen($screen, $x, $y, $w, $h) because is not needed on ${OS.os}"
    }
    return ""
  }

  override fun getScreenCount(): Int {
    logger.trace { "Dummy implementation for getScreenCount() because is not needed on ${OS.os}" }
    // Zero makes the screen listing loop run no times.
    return 0
  }

  /**
   * Leaves the passed Screen unfilled.
   */
  override fun getScreen(i: Int, screen: Screen) {
    logger.trace {
      "Dummy implementation for getScreen($i, $screen) because is not needed on ${OS.os}"
    }
  }
}
