/*
 * Shows a transparent, always-on-top window over the current screen's visual bounds, where the
 * user draws annotations with the mouse. Mouse handlers on the upper canvas pass press, drag and
 * release events to the selected paint strategy, which draws the shape in progress on that canvas.
 * On release, the bounding region of the shape is cut from a snapshot of that canvas, drawn onto
 * the lower canvas and pushed onto the undo stack. Undo and redo move regions between the two
 * stacks and rebuild the lower canvas from the undo stack. Each screen-state emission resizes the
 * window and canvases and wipes every drawing and both stacks.
 */
package org.nortador.sharedui.annotations

import java.util.Stack
import javafx.geometry.Point2D
import javafx.geometry.Pos
import javafx.scene.Scene
import javafx.scene.SnapshotParameters
import javafx.scene.canvas.Canvas
import javafx.scene.canvas.GraphicsContext
import javafx.scene.image.WritableImage
import javafx.scene.input.MouseEvent
import javafx.scene.layout.Background
import javafx.scene.layout.StackPane
import javafx.scene.paint.Color
import javafx.scene.shape.StrokeLineCap
import javafx.scene.shape.StrokeLineJoin
import javafx.stage.Stage
import javafx.stage.StageStyle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.nortador.sharedui.viewmodels.usecases.CurrentScreenState

/**
 * The scope only runs the collector started in init, which follows screen changes for as long as
 * it lives.
 */
class AnnotationsOverlayScreen(
    currentScreenState: CurrentScreenState,
    private val isWindows: Boolean,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main)
) : Stage(StageStyle.TRANSPARENT) {

    /**
     * Only the close callback of the controls pane is forwarded here; nothing happens if it is
     * null.
     */
    var listener: AnnotationsListener? = null

    /**
     * Holds committed drawings and is painted only with images, either on commit or in repaint.
     */
    private val mainCanvas: Canvas
    /**
     * Sits above mainCanvas, receives all mouse input and holds only the shape being drawn until
     * release.
     */
    private val currentCanvas: Canvas
    private val root: StackPane
    private val controlsContainer: DrawingControlsPane

    private val clearColor = Color.TRANSPARENT

    // On Windows, cleared pixels are additionally filled with clearColorWindowsHack.
    private val clearColorWindowsHack = Color(0.1, 0.1, 0.1, 0.01)

    private val initialPaintColor = Color(1.0, 0.0, 0.0, 1.0)
    private var paintColor = initialPaintColor
    private var strokeWidth: Double = 10.0

    /**
     * Stays null outside a press-drag-release sequence, so drags and releases with no valid press
     * are ignored; hand drawing moves it to the last point, while the other tools leave it at the
     * press point.
     */
    private var currentPoint: Point2D? = null
    /**
     * Bounding box of every point seen since the press; the commit step pads it by the stroke
     * width.
     */
    private var minX: Double = 0.0
    private var minY: Double = 0.0
    private var maxX: Double = 0.0
    private var maxY: Double = 0.0

    private val handDrawPaintStrategy = HandDrawPaintStrategy()
    private val straightLinePaintStrategy = StraightLinePaintStrategy()
    private val rectanglePaintStrategy = RectanglePaintStrategy()
    private val ellipsePaintStrategy = EllipsePaintStrategy()
    private var paintStrategy: PaintStrategy = handDrawPaintStrategy
    private var selectedDrawingTool: DrawingTool = DrawingTool.HandDraw

    /**
     * Items are stored in commit order, so iterating from the bottom repaints older drawings first
     * and newer ones on top.
     */
    private val undoStack: Stack<StackItem> = Stack()
    private val redoStack: Stack<StackItem> = Stack()

    /**
     * One committed region: its top-left corner and size on the canvas, plus the pixels copied
     * from it.
     */
    private data class StackItem(
        val x: Double,
        val y: Double,
        val w: Double,
        val h: Double,
        val image: WritableImage
    )

    init {
        isAlwaysOnTop = true
        // The callbacks change the color, change the tool, undo and redo; the trailing lambda
        // handles the close button.
        controlsContainer = DrawingControlsPane(
            ::setPaintColor,
            ::setDrawingTool,
            ::undo,
            ::redo
        ) {
            listener?.onCloseAnnotationsClicked()
        }
        controlsContainer.setSelectedColor(paintColor)
        controlsContainer.setSelectedDrawingTool(selectedDrawingTool)

        val currentScreenBounds = currentScreenState.currentScreenVisualBounds
        val width = currentScreenBounds.width
        val height = currentScreenBounds.height
        val x = currentScreenBounds.minX
        val y = currentScreenBounds.minY

        root = StackPane().also {
            it.background = Background.EMPTY
            StackPane.setAlignment(controlsContainer, Pos.BOTTOM_CENTER)
        }

        mainCanvas = createFullscreenCanvas(width, height)
        currentCanvas = createFullscreenCanvas(width, height)
        setCanvasDrawingListeners()

        // Child order sets the z-order: committed drawings lowest, the live canvas above them,
        // then the controls anchored bottom-center.
        root.children.addAll(mainCanvas, currentCanvas, controlsContainer)

        val scene = Scene(root, width, height).also {
            it.fill = Color.TRANSPARENT
        }

        this.width = width
        this.height = height
        this.x = x
        this.y = y
        this.scene = scene

        // Patch coordinates belong to the old bounds, so each screen change clears all drawings
        // and both stacks once the canvases and the stage have their new size.
        scope.launch {
            currentScreenState.currentScreenState.collect {
                val newScreenBounds = currentScreenState.currentScreenVisualBounds
                val newWidth = newScreenBounds.width
                val newHeight = newScreenBounds.height
                val newX = newScreenBounds.minX
                val newY = newScreenBounds.minY

                resizeFullscreenCanvas(mainCanvas, newWidth, newHeight)
                resizeFullscreenCanvas(currentCanvas, newWidth, newHeight)
                setCanvasDrawingListeners()
                this@AnnotationsOverlayScreen.width = newWidth
                this@AnnotationsOverlayScreen.height = newHeight
                this@AnnotationsOverlayScreen.x = newX
                this@AnnotationsOverlayScreen.y = newY
                clear()
            }
        }
    }

    /**
     * Installs the press, drag and release handlers on the live canvas; they are installed again
     * after each resize.
     */
    private fun setCanvasDrawingListeners() {
        currentCanvas.setOnMousePressed { event ->
            if (event.isPrimaryButtonDown) {
                paintStrategy.onStart(event)
            }
        }
        currentCanvas.setOnMouseDragged { event ->
            currentPoint?.let { initial ->
                paintStrategy.onDrag(event, initial)
                event.consume()
            }
        }
        currentCanvas.setOnMouseReleased { event ->
            if (!event.isPrimaryButtonDown) {
                currentPoint?.let { initial ->
                    paintStrategy.onEnd(event, initial)
                    finishDrawOperation(mainCanvas, currentCanvas)
                }
                // Runs even when no shape was started, so the state is always reset after the
                // primary button is up.
                clearPoints()
                event.consume()
            }
        }
    }

    /**
     * Starts a new shape: the press point becomes both the anchor and a zero-size bounding box.
     */
    private fun setPoints(x: Double, y: Double) {
        currentPoint = Point2D(x, y)
        minX = x
        minY = y
        maxX = x
        maxY = y
    }

    private fun updatePoints(x: Double, y: Double) {
        currentPoint = Point2D(x, y)
        updateMinAndMax(x, y)
    }

    /**
     * Grows the box to include (x, y); it never shrinks within one shape.
     */
    private fun updateMinAndMax(x: Double, y: Double) {
        minX = x.coerceAtMost(minX)
        minY = y.coerceAtMost(minY)
        maxX = x.coerceAtLeast(maxX)
        maxY = y.coerceAtLeast(maxY)

    }

    /**
     * Zeroed values are never read, since drag and release handlers first check currentPoint.
     */
    private fun clearPoints() {
        currentPoint = null
        minX = 0.0
        minY = 0.0
        maxX = 0.0
        maxY = 0.0
    }

    /**
     * Copies the padded bounding region of src into dst, clears that region of src and records it
     * for undo, which also drops any redo history.
     */
    private fun finishDrawOperation(dst: Canvas, src: Canvas) {
        val params = SnapshotParameters().apply {
            fill = Color.TRANSPARENT
        }
        // The snapshot is taken at full opacity, and the canvas returns to the 0.5 set when it was
        // created.
        src.opacity = 1.0
        val fullImage = src.snapshot(params, null)
        src.opacity = 0.5
        // Pads by the stroke width so thick edges are kept; for example, minX 100, maxX 200 and
        // width 10 give x = 90 and w = 200 - 100 + 1 + 20 = 121. Near the edge, minX 3 gives -7,
        // clamped to 0, and w is clamped so the region never passes the image.
        val x = (minX - strokeWidth).coerceIn(0.0..fullImage.width - 1)
        val y = (minY - strokeWidth).coerceIn(0.0..fullImage.height - 1)
        val w = (maxX - minX + 1 + strokeWidth * 2).coerceIn(0.0..fullImage.width - x)
        val h = (maxY - minY + 1 + strokeWidth * 2).coerceIn(0.0..fullImage.height - y)
        // Pixel offsets and sizes are truncated to whole pixels here, while the drawImage and
        // clear calls below use the unrounded x and y.
        val image =
            WritableImage(fullImage.pixelReader, x.toInt(), y.toInt(), w.toInt(), h.toInt())

        // Paint the updated region into the main canvas
        dst.graphicsContext2D.drawImage(image, x, y)

        // Reset the temp canvas to transparent
        src.graphicsContext2D.clear(x, y, w, h)
        undoStack.push(StackItem(x, y, w, h, image))
        redoStack.clear()
    }

    /**
     * Moves the newest region to the redo stack and rebuilds the main canvas; if the undo stack is
     * empty, only the rebuild happens.
     */
    fun undo() {
        moveFromStack(undoStack, redoStack)
        repaint()
    }

    fun redo() {
        moveFromStack(redoStack, undoStack)
        repaint()
    }

    /**
     * Both canvases start at half opacity with round caps and joins; stroke width and color are
     * read when each canvas is created.
     */
    private fun createFullscreenCanvas(width: Double, height: Double): Canvas {
        return Canvas().also {
            it.width = width
            it.height = height
            it.opacity = 0.5
            val gc = it.graphicsContext2D
            gc.clear(width, height)
            gc.lineWidth = strokeWidth
            gc.stroke = paintColor
            gc.lineCap = StrokeLineCap.ROUND
            gc.lineJoin = StrokeLineJoin.ROUND
        }
    }

    private fun resizeFullscreenCanvas(
        canvas: Canvas,
        width: Double,
        height: Double
    ) {
        canvas.width = width
        canvas.height = height
    }

    /**
     * Wipes both canvases and both stacks, so nothing can be undone afterwards.
     */
    fun clear() {
        mainCanvas.graphicsContext2D.clear(width, height)
        currentCanvas.graphicsContext2D.clear(width, height)
        undoStack.clear()
        redoStack.clear()
    }

    /**
     * Only the live canvas needs the stroke color, since the main canvas only ever gets copied
     * pixels.
     */
    fun setPaintColor(color: Color) {
        paintColor = color
        currentCanvas.graphicsContext2D.stroke = paintColor
        controlsContainer.setSelectedColor(color)
    }

    fun setDrawingTool(drawingTool: DrawingTool) {
        paintStrategy = when (drawingTool) {
            DrawingTool.HandDraw -> handDrawPaintStrategy
            DrawingTool.StraightLine -> straightLinePaintStrategy
            DrawingTool.Rectangle -> rectanglePaintStrategy
            DrawingTool.Ellipse -> ellipsePaintStrategy
        }
        selectedDrawingTool = drawingTool
        controlsContainer.setSelectedDrawingTool(drawingTool)
    }

    /**
     * Clears the whole area from the origin; the overload below clears only a given rectangle.
     */
    private fun GraphicsContext.clear(width: Double, height: Double) {
        fill = clearColor
        clearRect(0.0, 0.0, width, height)
        if (isWindows) {
            fill = clearColorWindowsHack
            fillRect(0.0, 0.0, width, height)
        }
    }

    private fun GraphicsContext.clear(x: Double, y: Double, width: Double, height: Double) {
        fill = clearColor
        clearRect(x, y, width, height)
        if (isWindows) {
            fill = clearColorWindowsHack
            fillRect(x, y, width, height)
        }
    }

    /**
     * Does nothing on an empty source stack, so extra undo or redo clicks are harmless.
     */
    private fun moveFromStack(from: Stack<StackItem>, to: Stack<StackItem>) {
        if (from.empty()) return
        val top = from.pop()
        to.push(top)
    }

    /**
     * Rebuilds from scratch rather than erasing one region, because regions can overlap and older
     * drawings must show again where a newer one is removed.
     */
    private fun repaint() {
        val gc = mainCanvas.graphicsContext2D

        gc.clear(mainCanvas.width, mainCanvas.height)
        for (layer in undoStack) {
            gc.drawImage(layer.image, layer.x, layer.y)
        }
    }

    /**
     * Freehand drawing: each drag event strokes one segment from the previous point to the new
     * one.
     */
    inner class HandDrawPaintStrategy : PaintStrategy {
        override fun onStart(event: MouseEvent) {
            setPoints(event.x, event.y)
            event.consume()
        }

        override fun onDrag(event: MouseEvent, initial: Point2D) {
            currentCanvas.graphicsContext2D.run {
                strokeLine(initial.x, initial.y, event.x, event.y)
                // Moving currentPoint makes the next segment start where this one ended.
                updatePoints(event.x, event.y)
            }
        }

        override fun onEnd(event: MouseEvent, initial: Point2D) {
            // Do nothing
        }
    }

    /**
     * The live canvas is wiped on every drag, so only the segment from the press point to the
     * pointer remains.
     */
    inner class StraightLinePaintStrategy : PaintStrategy {
        override fun onStart(event: MouseEvent) {
            setPoints(event.x, event.y)
            event.consume()
        }

        override fun onDrag(event: MouseEvent, initial: Point2D) {
            currentCanvas.graphicsContext2D.run {
                clearRect(0.0, 0.0, currentCanvas.width, currentCanvas.height)
                strokeLine(initial.x, initial.y, event.x, event.y)
                updateMinAndMax(event.x, event.y)
            }
        }

        override fun onEnd(event: MouseEvent, initial: Point2D) {
        }
    }

    inner class RectanglePaintStrategy : PaintStrategy {
        override fun onStart(event: MouseEvent) {
            setPoints(event.x, event.y)
            event.consume()
        }

        override fun onDrag(event: MouseEvent, initial: Point2D) {
            currentCanvas.graphicsContext2D.run {
                clearRect(0.0, 0.0, currentCanvas.width, currentCanvas.height)
                // Sorting the two corners lets a drag in any direction, even up and to the left,
                // give a non-negative width and height.
                val x = initial.x.coerceAtMost(event.x)
                val y = initial.y.coerceAtMost(event.y)
                val x2 = initial.x.coerceAtLeast(event.x)
                val y2 = initial.y.coerceAtLeast(event.y)
                // The rounded corners use an arc of 20 pixels in each direction.
                strokeRoundRect(x, y, x2 - x, y2 - y, 20.0, 20.0)
                updateMinAndMax(event.x, event.y)
            }
        }

        override fun onEnd(event: MouseEvent, initial: Point2D) {
        }
    }

    inner class EllipsePaintStrategy : PaintStrategy {
        override fun onStart(event: MouseEvent) {
            setPoints(event.x, event.y)
            event.consume()
        }

        /**
         * Draws the ellipse that fits the box between the press point and the pointer, using the
         * same corner sorting as the rectangle tool.
         */
        override fun onDrag(event: MouseEvent, initial: Point2D) {
            currentCanvas.graphicsContext2D.run {
                clearRect(0.0, 0.0, currentCanvas.width, currentCanvas.height)
                val x = initial.x.coerceAtMost(event.x)
                val y = initial.y.coerceAtMost(event.y)
                val x2 = initial.x.coerceAtLeast(event.x)
                val y2 = initial.y.coerceAtLeast(event.y)
                strokeOval(x, y, x2 - x, y2 - y)
                updateMinAndMax(event.x, event.y)
            }
        }

        override fun onEnd(event: MouseEvent, initial: Point2D) {
        }
    }
}
