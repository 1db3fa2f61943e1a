package org.nortador.solouihelper

import com.sun.jna.Native
import org.nortador.stubs.screencapture.StandInNativeScreenCapture

class CommonSoloScreenCaptureHelper : ScreenCaptureHelper {
  override fun capture(screen: Screen, x: Int, y: Int, w: Int, h: Int): String {
    val captureOutput =
      SoloNativeUIHelperProvider.soloNativeScreenCaptureHelper.captureScreen(screen, x, y, w, h)
    // An empty result means failure. The dummy helper always returns "", so capture always throws
    // on the systems that get it.
    if (captureOutput.isEmpty()) {
      throw ScreenCaptureException()
    }
    // Native side may answer with a file URL; callers expect a plain path
    return if (captureOutput.startsWith("file://")) {
      captureOutput.substring("file://".length)
    } else {
      captureOutput
    }
  }

  override fun listScreens(): List<Screen> {
    val screenCount = SoloNativeUIHelperProvider.soloNativeScreenCaptureHelper.getScreenCount()
    return buildList {
      // The native call fills each Screen in place. A count of 0 gives an empty list.
      repeat(screenCount) {
        val screen = Screen()
        SoloNativeUIHelperProvider.soloNativeScreenCaptureHelper.getScreen(it, screen)
        add(screen)
      }
    }
  }

  internal object SoloNativeUIHelperProvider {
    /**
     * This is resolved on first use, so a failure to load the library shows up at the first call.
     */
    val soloNativeScreenCaptureHelper: SoloNativeScreenCaptureHelper by lazy {
      when (OS.os) {
        OperatingSystem.MacOS -> {
          Native.load("libScreenCapture.dylib", SoloNativeScreenCaptureHelper::class.java)
        }
        OperatingSystem.Windows -> {
          Native.load("SoloNativeUIHelperNG", SoloNativeScreenCaptureHelper::class.java)
        }
        // No native library on Linux: a stand-in captures through JavaFX
        OperatingSystem.Linux -> StandInNativeScreenCapture
        else -> {
          DummySoloNativeScreenCaptureHelper
        }
      }
    }
  }
}
