/*
 * Shows an overlay where the user outlines a screen region with a hand-draw, rectangle or ellipse
 * tool. When a stroke ends, it sends the region to CaptureProcessor together with a block that
 * paints the selection's mask. All three strategies share the screen's CurrentScreenState and
 * CaptureProcessor. Each one reads the current screen when the stroke ends and turns the drawn
 * bounds into a canvas rectangle and a percentage rectangle. In init the screen hands the
 * processor a SpotlightControl, so processing can clear the overlay or close it.
 * checkPermissionsAndShow checks capture permission before calling show, and on a denied or failed
 * check it reports the error instead.
 */
package org.nortador.sharedui.search

import javafx.geometry.Point2D
import javafx.scene.canvas.GraphicsContext
import javafx.scene.input.MouseEvent
import javafx.scene.shape.FillRule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.javafx.JavaFx
import org.nortador.sharedui.annotations.DrawableOverlayScreen
import org.nortador.sharedui.annotations.DrawingTool
import org.nortador.sharedui.annotations.EllipsePaintStrategy
import org.nortador.sharedui.annotations.HandDrawPaintStrategy
import org.nortador.sharedui.annotations.RectanglePaintStrategy
import org.nortador.sharedui.res.ImageResources
import org.nortador.sharedui.utils.DrawableOverlayEvents
import org.nortador.sharedui.utils.SpotlightEvents
import org.nortador.sharedui.utils.SpotlightToDrawableEventsAdapter
import org.nortador.sharedui.viewmodels.usecases.CurrentScreenState
import org.nortador.sharedui.viewmodels.usecases.ScreenCaptureUseCase
import org.nortador.sharedui.viewmodels.usecases.ScreenState

/**
 * The base class gets the spotlight events wrapped in SpotlightToDrawableEventsAdapter. Each
 * triple pairs a tool with its icon and with a strategy that hands finished selections to
 * captureProcessor.
 */
class SpotlightOverlayScreen(
    private val currentScreenState: CurrentScreenState,
    private val spotlightEvents: SpotlightEvents,
    private val screenCapture: ScreenCapture,
    private val screenCaptureUseCase: ScreenCaptureUseCase,
    private val captureProcessor: CaptureProcessor,
    private val isWindows: Boolean,
    private val uiScope: CoroutineScope = CoroutineScope(Dispatchers.JavaFx.immediate)
) : DrawableOverlayScreen(
    currentScreenState,
    SpotlightToDrawableEventsAdapter(spotlightEvents),
    isWindows,
    listOf(
        Triple(
            DrawingTool.HandDraw,
            ImageResources.icHandDrawTool,
            AiSearchHandDrawPaintStrategy(
                currentScreenState = currentScreenState,
                captureProcessor = captureProcessor
            )
        ),
        Triple(
            DrawingTool.Rectangle,
            ImageResources.icRectangleTool,
            AiSearchRectanglePaintStrategy(
                currentScreenState = currentScreenState,
                captureProcessor = captureProcessor
            )
        ),
        Triple(
            DrawingTool.Ellipse,
            ImageResources.icEllipseTool,
            AiSearchEllipsePaintStrategy(
                currentScreenState = currentScreenState,
                captureProcessor = captureProcessor
            )
        )
    ),
    null,
    4.0,
    false
) {

    companion object {
        /**
         * Width and height must both reach this value in canvas units. For example, a 40 by 8
         * selection is dropped because 8 < 10.
         */
        private const val MINIMUM_SEARCH_AREA = 10
    }

    init {
        // Lets captureProcessor act on this overlay without holding it. clear passes false to the
        // base clear, and close does nothing when no listener is set.
        captureProcessor.control = object : SpotlightControl {
            override fun clear() {
                this@SpotlightOverlayScreen.clear(false)
            }

            override fun close() {
                listener?.onCloseClicked()
            }
        }
    }

    fun checkPermissionsAndShow() {
        // Exceptions thrown by the permission query go to onFailure. The negation makes true mean
        // the permission is missing.
        runCatching { !screenCapture.isPermissionGranted() }
            .onSuccess { permissionMissing ->
                if (permissionMissing) {
                    // Runs on the JavaFX dispatcher, so the error reporting and the listener
                    // callback happen on the UI thread.
                    uiScope.launch {
                        screenCaptureUseCase.processScreenCaptureError(IllegalStateException("screen capture permission missing"))
                        spotlightEvents.trackSpotlightPermissionError()
                        listener?.onShowCanceled()
                    }
                } else {
                    // Show the overlay only when the query succeeded and permission is granted.
                    show()
                }
            }
            .onFailure { exception ->
                uiScope.launch {
                    // A thrown check is reported as a start error and tracked with its own event,
                    // separate from a plain denied permission.
                    screenCaptureUseCase.processScreenCaptureStartError(exception)
                    spotlightEvents.trackSpotlightStartError()
                    listener?.onShowCanceled()
                }
            }
    }

    override fun hide() {
        super.hide()
        spotlightEvents.trackSpotlightAction(DrawableOverlayEvents.Action.CANCEL)
        // Cancels after super.hide and the CANCEL tracking, so a capture still in flight is
        // dropped once the overlay is hidden.
        captureProcessor.cancelCaptureAndProcess()
    }


    /**
     * Records UNDO and cancels any capture that is pending or running.
     */
    override fun undo() {
        spotlightEvents.trackSpotlightAction(DrawableOverlayEvents.Action.UNDO)
        captureProcessor.cancelCaptureAndProcess()
    }

    class AiSearchHandDrawPaintStrategy(
        private val currentScreenState: CurrentScreenState,
        private val captureProcessor: CaptureProcessor,
    ) : HandDrawPaintStrategy() {

        override fun onEnd(event: MouseEvent, initial: Point2D) {
            // Set before the size check, so a stroke that is rejected for being too small is still
            // marked empty.
            drawingState.paintOperationEmpty = true
            val currentScreen = currentScreenState.currentScreenState.value.screen
            // screenRect is relative to the current screen, while canvasRect is in canvas
            // coordinates. Both describe the same drawn bounds.
            val screenRect = drawingState.toPercentageRect(currentScreen)
            val canvasRect = drawingState.toRectangle2D()

            // If either side is under MINIMUM_SEARCH_AREA, the stroke ends with no capture.
            if (canvasRect.width < MINIMUM_SEARCH_AREA || canvasRect.height < MINIMUM_SEARCH_AREA) {
                return
            }

            // Polygon coordinates relative to the selection's top-left corner
            val xPoints = points.map { it.x - drawingState.minX }.toDoubleArray()
            // Shifting by the bounds' minimum turns a point at (120, 80) with minX 100 and minY 50
            // into (20, 30). This matches the mask's origin at the selection's top-left corner.
            val yPoints = points.map { it.y - drawingState.minY }.toDoubleArray()

            // The block draws the mask shape in MASK_HOLE_COLOR. canvas must be attached by the
            // time a stroke ends.
            captureProcessor.captureAndProcess(canvas!!, currentScreen, canvasRect, screenRect) {
                fill = CaptureProcessor.MASK_HOLE_COLOR
                // With even-odd filling, areas where a freehand loop crosses itself are covered
                // twice and stay unfilled.
                fillRule = FillRule.EVEN_ODD
                fillPolygon(xPoints, yPoints, xPoints.size)
            }
        }

        override fun GraphicsContext.draw(x1: Double, y1: Double, x2: Double, y2: Double) {
            // The canvas is wiped on every move and the whole path is redrawn from points. Because
            // of this the segment arguments are not used.
            clearRect(0.0, 0.0, canvas.width, canvas.height)
            val xPoints = points.map { it.x }.toDoubleArray()
            val yPoints = points.map { it.y }.toDoubleArray()

            // Draws the outline in the dashed style without filling it.
            drawDashed {
                strokePolyline(xPoints, yPoints, xPoints.size)
            }
        }
    }

    class AiSearchRectanglePaintStrategy(
        private val currentScreenState: CurrentScreenState,
        private val captureProcessor: CaptureProcessor,
    ) : RectanglePaintStrategy() {

        override fun onEnd(event: MouseEvent, initial: Point2D) {
            drawingState.paintOperationEmpty = true
            val currentScreen = currentScreenState.currentScreenState.value.screen
            val screenRect = drawingState.toPercentageRect(currentScreen)
            val canvasRect = drawingState.toRectangle2D()

            // Same size rule as the hand-draw tool: a selection too small on either side sends
            // nothing.
            if (canvasRect.width < MINIMUM_SEARCH_AREA || canvasRect.height < MINIMUM_SEARCH_AREA) {
                return
            }

            captureProcessor.captureAndProcess(canvas!!, currentScreen, canvasRect, screenRect) {
                fill = CaptureProcessor.MASK_HOLE_COLOR
                // The mask covers the full selection, drawn in local coordinates starting at 0,0.
                fillRect(
                    0.0, 0.0,
                    canvasRect.width,
                    canvasRect.height
                )
            }
        }

        override fun GraphicsContext.drawRect(
            startX: Double,
            startY: Double,
            width: Double,
            height: Double
        ) {
            // Only the outline is drawn while dragging, and it is dashed.
            drawDashed {
                strokeRect(startX, startY, width, height)
            }
        }
    }

    class AiSearchEllipsePaintStrategy(
        private val currentScreenState: CurrentScreenState,
        private val captureProcessor: CaptureProcessor,
    ) : EllipsePaintStrategy() {

        override fun onEnd(event: MouseEvent, initial: Point2D) {
            drawingState.paintOperationEmpty = true
            val currentScreen = currentScreenState.currentScreenState.value.screen
            val screenRect = drawingState.toPercentageRect(currentScreen)
            val canvasRect = drawingState.toRectangle2D()

            // Applies the same minimum on both sides as the other tools before capturing.
            if (canvasRect.width < MINIMUM_SEARCH_AREA || canvasRect.height < MINIMUM_SEARCH_AREA) {
                return
            }

            captureProcessor.captureAndProcess(canvas!!, currentScreen, canvasRect, screenRect) {
                fill = CaptureProcessor.MASK_HOLE_COLOR
                // The oval is inscribed in the selection's bounds, so the corners outside it are
                // left out of the mask.
                fillOval(
                    0.0, 0.0,
                    canvasRect.width,
                    canvasRect.height
                )
            }
        }

        override fun GraphicsContext.drawOval(
            startX: Double,
            startY: Double,
            width: Double,
            height: Double
        ) {
            // Draws the current ellipse bounds as a dashed outline while dragging.
            drawDashed {
                strokeOval(startX, startY, width, height)
            }
        }
    }
}
