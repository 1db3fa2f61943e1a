/*
 * Captures a chosen screen area and hands the image file to a use case, driving the overlay canvas
 * around the shot. captureAndProcess launches a coroutine on the JavaFX thread. That coroutine
 * runs capture, which paints the mask with drawWithSpotlightEffect and grabs the screen, then
 * starts a child job that processes the file. cancelCaptureAndProcess can stop that child. The two
 * job fields link these calls, and control is closed or cleared once a run ends.
 */
package org.nortador.sharedui.search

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
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.javafx.JavaFx
import kotlinx.coroutines.launch
import mu.KLogger
import mu.KotlinLogging
import org.nortador.sharedui.utils.SpotlightEvents
import org.nortador.sharedui.viewmodels.usecases.ScreenCaptureUseCase

/**
 * The default scope runs on the JavaFX thread with a SupervisorJob, so one failed run does not
 * cancel later ones.
 */
class CaptureProcessor(
    private val screenCapture: ScreenCapture,
    private val screenCaptureUseCase: ScreenCaptureUseCase,
    private val spotlightEvents: SpotlightEvents,
    private val uiSupervisorScope: CoroutineScope = CoroutineScope(Dispatchers.JavaFx + SupervisorJob()),
) {
    private val logger: KLogger = KotlinLogging.logger {}

    /**
     * Closed only after a successful processing step, and cleared after every run that is not
     * itself cancelled.
     */
    var control: SpotlightControl? = null

    private var captureAndProcessJob: Job? = null
    /**
     * Non-null only while the current run's processing step is active; cancelCaptureAndProcess
     * relies on it.
     */
    private var processJob: Job? = null

    fun captureAndProcess(
        canvas: Canvas,
        screen: Screen,
        canvasRect: Rectangle2D,
        screenRect: PercentageRect,
        applyMask: GraphicsContext.() -> Unit
    ) {
        // Starting a new run cancels the previous one, which then skips its cleanup below because
        // its CancellationException is rethrown.
        captureAndProcessJob?.cancel()

        // Set only once the capture has been processed. A failed or cancelled processing keeps the
        // spotlight open.
        var close = false
        captureAndProcessJob = uiSupervisorScope.launch {
            // Hide spotlight to take screenshot
            try {
                val screenCapturePngFile = capture(canvas, screen, canvasRect, screenRect, applyMask)

                // A child of captureAndProcessJob, so cancelCaptureAndProcess can stop just the
                // processing step. The join then returns, close stays false, and the spotlight
                // is only cleared.
                processJob = launch {
                    screenCaptureUseCase.processScreenCapture(screenCapturePngFile)
                    spotlightEvents.trackSpotlightSearch()
                    close = true
                }
                processJob?.join()
                processJob = null
            } catch (e: CancellationException) {
                // Rethrown so a cancelled run neither reports an error nor resets the job fields
                // or touches control.
                throw e
            } catch (e: Throwable) { // Screenshot can fail, e.g. due to missing permissions
                // Any non-cancellation failure, whether from capture or from processing, is
                // reported as a capture error.
                logger.error(e) { "Unable to capture the screen, probably due to permissions" }
                screenCaptureUseCase.processScreenCaptureError(e)
                spotlightEvents.trackSpotlightPermissionError()
            }

            processJob = null
            captureAndProcessJob = null

            if (close) {
                control?.close()
            }
            control?.clear()
        }
    }

    /**
     * If called during the capture step, processJob is still null, so nothing is stopped and only
     * the use case is notified.
     */
    fun cancelCaptureAndProcess() {
        // cancel processing & notify the use case
        processJob?.cancel()
        processJob = null

        uiSupervisorScope.launch {
            screenCaptureUseCase.processScreenCaptureCancel()
        }
    }


    private fun drawWithSpotlightEffect(
        canvas: Canvas,
        canvasRect: Rectangle2D,
        applyMask: GraphicsContext.() -> Unit
    ) {
        // The mask canvas has its origin at canvasRect's top-left, so applyMask draws in those
        // local coordinates.
        val maskCanvas = Canvas(canvasRect.width, canvasRect.height)
        applyMask(maskCanvas.graphicsContext2D)
        // A transparent fill leaves every pixel that applyMask did not draw at alpha 0.
        val maskImage = maskCanvas.snapshot(SnapshotParameters().apply {
            fill = Color.TRANSPARENT
        }, null)

        // Truncated to whole pixels, so a minX of 40.7 gives an offset of 40.
        val initialOffsetX = canvasRect.minX.toInt()
        val initialOffsetY = canvasRect.minY.toInt()

        val gc = canvas.graphicsContext2D
        gc.fill = MASK_COVER_COLOR
        // An opaque cover over the whole canvas; only the mask region is rewritten below.
        gc.fillRect(0.0, 0.0, canvas.width, canvas.height)
        val pixelReader = maskImage.pixelReader
        // setArgb stores pixels rather than blending them. With the alpha inverted, a drawn opaque
        // mask pixel 0xFF000000 becomes 0x00000000, a clear hole. An undrawn 0x00000000 becomes
        // opaque 0xFF000000, and a partial alpha of 0x80 becomes 0x7F.
        val pixelWriter = gc.pixelWriter

        (0 until maskImage.height.toInt()).forEach { y ->
            (0 until maskImage.width.toInt()).forEach { x ->
                pixelWriter.setArgb(
                    x + initialOffsetX,
                    y + initialOffsetY,
                    pixelReader.getArgb(x, y).invertAlpha(),
                )
            }
        }
    }

    /**
     * Each 0.1 s delay suspends the coroutine and frees the JavaFX thread before the next step
     * runs.
     */
    private suspend fun capture(
        canvas: Canvas,
        screen: Screen,
        canvasRect: Rectangle2D,
        screenRect: PercentageRect,
        applyMask: GraphicsContext.() -> Unit
    ): File {
        // 1. wait an extra tick
        delay(0.1.toDuration(DurationUnit.SECONDS))
        // 2. prepare canvas: apply mask & hide cursor
        drawWithSpotlightEffect(canvas, canvasRect, applyMask)
        // Raised to full opacity only for the capture; step 5 sets it back to 0.5.
        canvas.opacity = 1.0
        canvas.cursor = Cursor.NONE
        // 3. wait an extra tick
        delay(0.1.toDuration(DurationUnit.SECONDS))
        // 4. capture the selected area
        val screenCapturePngFile = screenCapture.capture(
            screen = screen,
            x = screenRect.x,
            y = screenRect.y,
            w = screenRect.w,
            h = screenRect.h
        )
        // 5. reset the canvas
        canvas.opacity = 0.5
        canvas.cursor = Cursor.CROSSHAIR

        return screenCapturePngFile
    }

    companion object {
        private const val DEBUG_CAPTURE = false
        private const val DEBUG_CAPTURE_MASK = false
        val MASK_HOLE_COLOR: Color = Color.BLACK
        /**
         * Opaque black painted over the whole overlay before the mask holes are cut.
         */
        val MASK_COVER_COLOR: Color = Color.BLACK
    }


}

/**
 * Turns an ARGB pixel's alpha around (opaque becomes clear), keeping its colour.
 */
private fun Int.invertAlpha(): Int = this xor 0xFF000000.toInt()
