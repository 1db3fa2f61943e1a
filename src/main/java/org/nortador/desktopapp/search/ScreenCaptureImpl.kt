/*
 * Captures a rectangle of a JavaFX screen to a file by finding the matching helper screen and
 * scaling fractional coordinates into that screen's pixel size. A non-empty helper screen list
 * counts as permission granted. Both public methods report failures and then rethrow them. On
 * Windows, screens are matched by the rank of their left and top edges rather than by exact frame
 * values.
 */
package org.nortador.desktopapp.search

import java.io.File
import javafx.stage.Screen
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.reportToSentryWithLogs
import org.nortador.sharedui.search.ScreenCapture
import org.nortador.sharedui.viewmodels.usecases.CurrentScreenState
import org.nortador.solouihelper.SoloScreenCaptureHelper

class ScreenCaptureImpl(
  private val soloScreenCaptureHelper: SoloScreenCaptureHelper,
  private val currentScreenState: CurrentScreenState,
  private val hostOs: HostOS,
) : ScreenCapture {
  override fun isPermissionGranted(): Boolean {
    // An empty list returns false; an exception is reported and rethrown rather than turned into
    // false.
    return runCatching {
      soloScreenCaptureHelper.listScreens().isNotEmpty()
    }
      .onFailure {
        reportToSentryWithLogs(it)
      }
      .getOrThrow()
  }

  override fun capture(
    screen: Screen,
    x: Double,
    y: Double,
    w: Double,
    h: Double,
  ): File {
    try {
       val screenCaptureHelperScreen: org.nortador.solouihelper.Screen =
          findScreen(soloScreenCaptureHelper.listScreens(), screen)

      // Denormalize the coordinates
      val xNorm = (x * screenCaptureHelperScreen.width.toInt()).toInt()
      // The size is truncated to Int before multiplying, and the product is truncated again. For
      // example, y=0.5 and height 1080.6 give 0.5*1080=540.
      val yNorm = (y * screenCaptureHelperScreen.height.toInt()).toInt()
      val wNorm = (w * screenCaptureHelperScreen.width.toInt()).toInt()
      val hNorm = (h * screenCaptureHelperScreen.height.toInt()).toInt()

      val filename = soloScreenCaptureHelper.capture(
        screenCaptureHelperScreen,
         xNorm,
         yNorm,
         wNorm,
         hNorm,
       )

      return File(filename)
    } catch (ex: Throwable) {
      reportToSentryWithLogs(ex)
      throw ex
    }
  }

  private fun findScreen(
    helperScreens: List<org.nortador.solouihelper.Screen>,
    screen: Screen,
  ): org.nortador.solouihelper.Screen =
    if (hostOs.hostOs.isWindows) {
       findScreenWindows(helperScreens, screen)
    } else {
      // Uses exact Double equality on all four frame values; if no screen matches, it throws.
      helperScreens.firstOrNull {
        it.frameX == screen.bounds.minX &&
            it.frameY == screen.bounds.minY &&
            it.frameW == screen.bounds.width &&
            it.frameH == screen.bounds.height
      } ?: throw IllegalStateException("Error finding the screen to capture")
    }

  // Matches the screen by its rank in the horizontal and vertical orderings of both screen lists
  private fun findScreenWindows(
    helperScreens: List<org.nortador.solouihelper.Screen>,
    screen: Screen,
  ): org.nortador.solouihelper.Screen {
    // The screen is ranked within the JavaFX list held in state, so it must be present there.
    val screens = currentScreenState.currentScreenState.value.screens

    // Screens sharing an edge coordinate form one group, and groups sort ascending. With minX
    // values 0, 1920 and 0, the groups are [0: A, C] and [1920: B], so B gets rank 1.
    fun <T, U : Comparable<U>> Collection<T>.groupAndSort(
      selector: (T) -> U,
    ): List<Pair<U, List<T>>> =
       groupBy(selector).map { Pair(it.key, it.value) }.sortedBy { it.first }

    val screensHSorted: List<Pair<Double, List<Screen>>> =
       screens.groupAndSort { it.bounds.minX }
    val screensVSorted: List<Pair<Double, List<Screen>>> =
       screens.groupAndSort { it.bounds.minY }

    val hPos = screensHSorted
      .mapIndexedNotNull { idx, it -> if (it.second.contains(screen)) idx else null }
      .firstOrNull() ?: throw IllegalStateException("Error finding the screen to capture")
    val vPos = screensVSorted
      .mapIndexedNotNull { idx, it -> if (it.second.contains(screen)) idx else null }
      .firstOrNull() ?: throw IllegalStateException("Error finding the screen to capture")

    val schScreensHSorted = helperScreens.groupAndSort { it.frameX }
    val schScreensVSorted = helperScreens.groupAndSort { it.frameY }
    // This only lines up when the helper list yields the same distinct edge positions in the same
    // order.
    val candidatesH = schScreensHSorted.mapIndexedNotNull { idx, it ->
      if (idx == hPos)
        it.second
      else null
    }
      .firstOrNull() ?: throw IllegalStateException("Error finding the screen to capture")
    val candidatesV = schScreensVSorted.mapIndexedNotNull { idx, it ->
      if (idx == vPos)
        it.second
      else null
    }
      .firstOrNull() ?: throw IllegalStateException("Error finding the screen to capture")

    // assert runs only with -ea, so otherwise the first match is taken; an empty intersection
    // makes first() throw.
    return candidatesH
      .intersect(candidatesV)
      .also { assert(it.size == 1) { "Multiple screens matched" } }
      .first()
  }
}
