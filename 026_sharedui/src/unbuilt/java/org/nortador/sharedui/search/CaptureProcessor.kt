/*
 * Darkens an overlay canvas everywhere except a masked area, captures a percentage-based rectangle
 * of a screen, and passes the resulting PNG file to a use case. captureAndProcess launches a
 * coroutine on the JavaFX scope that calls capture, and capture calls drawWithSpotlightEffect
 * before taking the shot. Both the success and failure paths then close and clear the shared
 * control.
 */
package org.nortador.sharedui.search

import com.lordcodes.turtle.shellRun

import java.io.File

import javafx.geometry.Rectangle2D
import javafx.scene.Cursor
import javafx.scene.SnapshotParameters
import javafx.scene.canvas.Canvas
import javafx.scene.canvas.GraphicsContext
import javafx.scene.paint.Color
import javafx.stage.Screen

import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.javafx.JavaFx
import kotlinx.coroutines.launch

import mu.KotlinLogging

import org.nortador.sharedui.utils.SpotlightEvents
import org.nortador.sharedui.viewmodels.usecases.ScreenCaptureUseCase

class CaptureProcessor(
  private val screenCapture: ScreenCapture,
  private val screenCaptureUseCase: ScreenCaptureUseCase,
  private val spotlightEvents: SpotlightEvents,
  private val uiScope: CoroutineScope = CoroutineScope(Dispatchers.JavaFx)
) {
  companion object {
    private const val DEBUG_CAPTURE = false
    private const val DEBUG_CAPTURE_MASK = false
    val MASK_HOLE_COLOR: Color = Color.BLACK
    val MASK_COVER_COLOR: Color = Color.BLACK
  }

  private val logger = KotlinLogging.logger { }

  /**
   * Optional, so when it is null the close and clear calls after capture are skipped.
   */
  var control: SpotlightControl? = null

  /**
   * Returns at once, since the work runs later on the JavaFX scope. Any Throwable from capturing
   * or processing goes to the catch branch and is tracked as a permission error.
   */
  fun captureAndProcess(canvas: Canvas, screen: Screen, canvasRect: Rectangle2D, screenRect: PercentageRect, applyMask: GraphicsContext.() -> Unit) {
    uiScope.launch {
      try {
        val screenCapturePngFile = capture(canvas, screen, canvasRect, screenRect, applyMask)
        if (DEBUG_CAPTURE) {
          shellRun { files.openFile(screenCapturePngFile) }
        }
        screenCaptureUseCase.processScreenCapture(screenCapturePngFile)
        spotlightEvents.trackSpotlightSearch()
      } catch (e: Throwable) {
        logger.error(e) { "Unable to capture the screen, probably due to permissions" }
        screenCaptureUseCase.processScreenCaptureError(e)
        spotlightEvents.trackSpotlightPermissionError()
      }
      // Runs after either branch, calling close before clear.
      control?.close()
      control?.clear()
    }
  }

  /**
   * A fresh canvas the size of canvasRect holds the mask. The transparent snapshot fill keeps
   * unpainted mask pixels at zero alpha before their alpha is inverted onto the cover.
   */
  private fun drawWithSpotlightEffect(canvas: Canvas, canvasRect: Rectangle2D, applyMask: GraphicsContext.() -> Unit) {
    val maskCanvas = Canvas(canvasRect.width, canvasRect.height)
    applyMask(maskCanvas.graphicsContext2D)
    val snapshotParams = SnapshotParameters().apply { fill = Color.TRANSPARENT }
    val maskImage = maskCanvas.snapshot(snapshotParams, null)
    // Fractional offsets are truncated, so a minX of 12.7 writes from x = 12.
    val xOffset = canvasRect.minX.toInt()
    val yOffset = canvasRect.minY.toInt()
    // cover the whole canvas, then copy the mask over it with inverted alpha
    val gc = canvas.graphicsContext2D
    gc.fill = MASK_COVER_COLOR
    gc.fillRect(0.0, 0.0, canvas.width, canvas.height)
    val pr = maskImage.pixelReader
    val pw = gc.pixelWriter
    for (y in 0 until maskImage.height.toInt()) {
      for (x in 0 until maskImage.width.toInt()) {
        val color = pr.getArgb(x, y)
        pw.setArgb(x + xOffset, y + yOffset, color.invertAlpha())
      }
    }
  }

  /**
   * The canvas becomes fully opaque with no cursor only for the shot. If screenCapture.capture
   * throws, the 0.5 opacity and crosshair are not restored.
   */
  private suspend fun capture(canvas: Canvas, screen: Screen, canvasRect: Rectangle2D, screenRect: PercentageRect, applyMask: GraphicsContext.() -> Unit): File {
    delay(0.1.toDuration(DurationUnit.SECONDS))
    drawWithSpotlightEffect(canvas, canvasRect, applyMask)
    canvas.opacity = 1.0
    canvas.cursor = Cursor.NONE
    delay(0.1.toDuration(DurationUnit.SECONDS)) // to hide the cursor
    val screenCapturePngFile =
      screenCapture.capture(screen, screenRect.x, screenRect.y, screenRect.w, screenRect.h)
    canvas.opacity = 0.5
    canvas.cursor = Cursor.CROSSHAIR
    return screenCapturePngFile
  }
}
