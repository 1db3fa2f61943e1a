package org.nortador.sharedui.annotations

import java.util.Stack

import javafx.event.EventHandler
import javafx.geometry.Point2D
import javafx.geometry.Pos
import javafx.scene.Cursor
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

import org.nortador.sharedui.utils.AnnotationsEvents
import org.nortador.sharedui.viewmodels.usecases.AnnotationPenColor
import org.nortador.sharedui.viewmodels.usecases.AnnotationTool
import org.nortador.sharedui.viewmodels.usecases.CurrentScreenState

//Transparent overlay screen about multiple canvases
//Main canvas for history
//Current canvas for some shape drawn on mouse move
class AnnotationsOverlayScreen(
    currentScreenState: CurrentScreenState,
    private val annotationsEvents: AnnotationsEvents,
    private val isWindows: Boolean,
    scope: CoroutineScope = CoroutineScope(Dispatchers.Main)
) : Stage(StageStyle.TRANSPARENT) {
    private val root: StackPane

    private val controlsContainer: DrawingControlsPane

    private val clearColor = Color.TRANSPARENT
    private val clearColorWindowsHack = Color(0.1, 0.1, 0.1, 0.01) //HACK WINDOWS transparent bullshit
    private val initialPaintColor = AnnotationPenColor.RED
    private var paintColor: AnnotationPenColor = initialPaintColor
    private var strokeWidth = 10.0

    private var currentPoint: Point2D? = null

    private var paintOperationEmpty = true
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

    private val undoStack = Stack<StackItem>()
    private val redoStack = Stack<StackItem>()

    fun MouseEvent.toPoint2D() = Point2D(x, y)

    internal val mainCanvas: Canvas
    internal val currentCanvas: Canvas

    var listener: DrawableOverlayListener? = null

    init {
        this.isAlwaysOnTop = true

        val currentScreenBounds = currentScreenState.getCurrentScreenVisualBounds()
        val width = currentScreenBounds.width
        val height = currentScreenBounds.height
        val x: Double = currentScreenBounds.minX
        val y: Double = currentScreenBounds.minY

        root = StackPane().apply {
            background = Background.EMPTY
        }

        mainCanvas = createFullscreenCanvas(width, height)
        currentCanvas = createFullscreenCanvas(width, height)
        setCanvasDrawingListeners()

        controlsContainer = DrawingControlsPane(
            setPaintColor = {
                setPaintColor(it)
            },
            undo = {
                undo()
            },
            redo = {
                redo()
            },
            selectDrawingTool = {
                setDrawingTool(it)
            },
            clearAnnotations = {
                clear()
            },
            close = {
                listener?.onCloseClicked()
            },
        )
        // These calls use controlsContainer, so they must come after it is assigned. They also
        // sync the pane and tracking with the initial colour and tool.
        setPaintColor(paintColor)
        setDrawingTool(selectedDrawingTool)

        StackPane.setAlignment(controlsContainer, Pos.BOTTOM_CENTER)

        // The order sets the z-order. mainCanvas holds finished strokes at the bottom,
        // currentCanvas takes mouse input and shows the stroke in progress, and the controls sit
        // on top.
        root.children.addAll(mainCanvas, currentCanvas, controlsContainer)

        scene = Scene(root, width, height).apply {
            fill = Color.TRANSPARENT
        }

        this.width = width
        this.height = height
        this.x = x
        this.y = y

        setCursorChangeListeners()

        scope.launch {
            currentScreenState.currentScreenState.collect {
                val newScreenBounds = currentScreenState.getCurrentScreenVisualBounds()
                val newWidth: Double = newScreenBounds.width
                val newHeight: Double = newScreenBounds.height
                val newX: Double = newScreenBounds.minX
                val newY: Double = newScreenBounds.minY

                // After a bounds change the stored crop positions would no longer match the
                // canvas, so all drawings and history are dropped. false marks this clear as not
                // user-initiated.
                clear(false)

                resizeFullscreenCanvas(mainCanvas, newWidth, newHeight)
                resizeFullscreenCanvas(currentCanvas, newWidth, newHeight)

                // The drawing handlers are installed again after the resize.
                setCanvasDrawingListeners()

                this@AnnotationsOverlayScreen.width = newWidth
                this@AnnotationsOverlayScreen.height = newHeight
                this@AnnotationsOverlayScreen.x = newX
                this@AnnotationsOverlayScreen.y = newY
            }
        }
    }

    internal fun setCanvasDrawingListeners() {
        currentCanvas.setOnMousePressed { event ->
            if (event.isPrimaryButtonDown) {
                paintStrategy.onStart(event)
            }
        }
        // Only hand drawing moves currentPoint forward, so `it` is the previous point and each
        // drag adds a segment. The shape tools leave currentPoint at the press point, so `it`
        // stays the anchor and the whole shape is redrawn from there.
        currentCanvas.setOnMouseDragged { event ->
            currentPoint?.let {
                paintStrategy.onDrag(event, it)
                event.consume()
            }
        }
        // Handling runs only once the primary button is no longer down. The stroke is then
        // committed, and the tracked points and bounds are reset.
        currentCanvas.setOnMouseReleased { event ->
            if (!event.isPrimaryButtonDown) {
                currentPoint?.let {
                    paintStrategy.onEnd(event, it)
                }
                finishDrawOperation(mainCanvas, currentCanvas)
                clearPoints()
                event.consume()
            }
        }
    }

    private fun setCursorChangeListeners() {
        onShown = EventHandler {
            // Setting null first makes the next assignment a real property change, so the
            // crosshair is applied even if the property already held it.
            currentCanvas.cursor = null
            currentCanvas.cursor = Cursor.CROSSHAIR
        }
        currentCanvas.setOnMouseEntered {
            currentCanvas.cursor = null
            currentCanvas.cursor = Cursor.CROSSHAIR
        }
        currentCanvas.setOnMouseMoved {
            currentCanvas.cursor = Cursor.CROSSHAIR
        }
    }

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

    private fun updateMinAndMax(x: Double, y: Double) {
        minX = minX.coerceAtMost(x)
        minY = minY.coerceAtMost(y)
        maxX = maxX.coerceAtLeast(x)
        maxY = maxY.coerceAtLeast(y)
    }

    /**
     * currentPoint is set to null so drags are ignored until the next press.
     */
    private fun clearPoints() {
        currentPoint = null
        minX = 0.0
        minY = 0.0
        maxX = 0.0
        maxY = 0.0
    }

    private fun finishDrawOperation(dst: Canvas, src: Canvas) {
        // The flag starts true, so a release before any stroke has been drawn takes no snapshot
        // and pushes nothing onto the undo stack.
        if (paintOperationEmpty) {
            return
        }
        val params = SnapshotParameters().apply { fill = clearColor }
        //Take the snapshot at full opacity, then restore the canvas opacity
        src.opacity = 1.0
        val fullImage = src.snapshot(params, null)
        src.opacity = 0.5
        // The crop is padded by strokeWidth on every side because strokes extend past the tracked
        // points. For example, with minX 100, maxX 200 and strokeWidth 10, this gives x = 90 and w
        // = 200 - 100 + 1 + 20 = 121. Both values are clamped so the region stays inside the
        // snapshot.
        val x = (minX - strokeWidth).coerceIn(0.0..(fullImage.width - 1))
        val y = (minY - strokeWidth).coerceIn(0.0..(fullImage.height - 1))
        // The width is clamped against fullImage.width - x rather than the full width, so x + w
        // never goes past the right edge.
        val w = (maxX - minX + 1 + strokeWidth * 2).coerceIn(0.0..(fullImage.width - x))
        val h = (maxY - minY + 1 + strokeWidth * 2).coerceIn(0.0..(fullImage.height - y))
        val reader = fullImage.pixelReader
        val image = WritableImage(reader, x.toInt(), y.toInt(), w.toInt(), h.toInt())
        // The cropped pixels move to mainCanvas at the same position and are erased from
        // currentCanvas, so each finished stroke lives on mainCanvas and in exactly one undo
        // entry.
        dst.graphicsContext2D.drawImage(image, x, y)
        val gc = src.graphicsContext2D
        clear(gc, x, y, w, h)
        undoStack.push(StackItem(x, y, w, h, image))
        // A new stroke starts a new history branch, so anything previously undone can no longer be
        // redone.
        redoStack.clear()
    }

    fun undo() {
        annotationsEvents.trackAnnotationsAction(AnnotationsEvents.Action.UNDO)
        moveFromStack(undoStack, redoStack)
        repaint()
    }

    fun redo() {
        annotationsEvents.trackAnnotationsAction(AnnotationsEvents.Action.REDO)
        moveFromStack(redoStack, undoStack)
        repaint()
    }

    private fun createFullscreenCanvas(width: Double, height: Double): Canvas {
        val canvas = Canvas()
        canvas.width = width
        canvas.height = height
        // Both canvases are shown at half opacity.
        canvas.opacity = 0.5
        val gc = canvas.graphicsContext2D
        clear(gc, width, height)
        // Round caps and joins, together with the strokeWidth padding in finishDrawOperation, keep
        // the edges of a stroke inside the cropped region.
        gc.lineWidth = strokeWidth
        gc.stroke = paintColor.toColor()
        gc.lineCap = StrokeLineCap.ROUND
        gc.lineJoin = StrokeLineJoin.ROUND
        return canvas
    }

    internal fun resizeFullscreenCanvas(canvas: Canvas, width: Double, height: Double) {
        canvas.width = width
        canvas.height = height
    }

    fun clear(explicit: Boolean = true) {
        annotationsEvents.trackAnnotationsAction(AnnotationsEvents.Action.CLEAR, explicit)
        val gc = mainCanvas.graphicsContext2D
        clear(gc, width, height)
        val gc2 = currentCanvas.graphicsContext2D
        clear(gc2, width, height)
        undoStack.clear()
        redoStack.clear()
    }

    fun setPaintColor(color: AnnotationPenColor) {
        paintColor = color
        // Only currentCanvas receives strokes directly; mainCanvas only receives finished images.
        currentCanvas.graphicsContext2D.stroke = paintColor.toColor()
        val colorName = color.name.lowercase()
        annotationsEvents.trackAnnotationsColor(colorName)
        controlsContainer.setSelectedColor(color.toColor())
    }

    fun setDrawingTool(drawingTool: DrawingTool) {
        annotationsEvents.trackAnnotationsTool(drawingTool.name)
        paintStrategy =
            when (drawingTool) {
                DrawingTool.HandDraw -> handDrawPaintStrategy
                DrawingTool.StraightLine -> straightLinePaintStrategy
                DrawingTool.Rectangle -> rectanglePaintStrategy
                DrawingTool.Ellipse -> ellipsePaintStrategy
            }
        selectedDrawingTool = drawingTool
        controlsContainer.setSelectedDrawingTool(drawingTool)
    }

    private fun clear(gc: GraphicsContext, width: Double, height: Double) {
        gc.fill = clearColor
        gc.clearRect(0.0, 0.0, width, height)
        // On Windows, cleared areas are filled with a colour of alpha 0.01 instead of being left
        // fully transparent.
        if (isWindows) {
            gc.fill = clearColorWindowsHack
            gc.fillRect(0.0, 0.0, width, height)
        }
    }

    private fun clear(gc: GraphicsContext, x: Double, y: Double, width: Double, height: Double) {
        gc.fill = clearColor
        gc.clearRect(x, y, width, height)
        if (isWindows) {
            gc.fill = clearColorWindowsHack
            gc.fillRect(x, y, width, height)
        }
    }

    private fun moveFromStack(from: Stack<StackItem>, to: Stack<StackItem>) {
        // Undo or redo with an empty source stack moves nothing, but the action is still tracked
        // and the canvas is repainted.
        if (from.empty()) return
        val top = from.pop()
        to.push(top)
    }

    private fun repaint() {
        val gc = mainCanvas.graphicsContext2D
        clear(gc, mainCanvas.width, mainCanvas.height)
        // The stack is iterated bottom to top, so layers are redrawn in the order they were made
        // and later strokes cover earlier ones.
        for (layer in undoStack) {
            gc.drawImage(layer.image, layer.x, layer.y)
        }
    }

    /**
     * An undo entry is one cropped image and the position it was taken from.
     */
    private data class StackItem(val x: Double, val y: Double, val w: Double, val h: Double, val image: WritableImage)

    inner class HandDrawPaintStrategy : PaintStrategy {
        override fun onStart(event: MouseEvent) {
            setPoints(event.x, event.y)
            paintOperationEmpty = true
            drawMovement(event.toPoint2D(), event.toPoint2D())
            event.consume()
        }

        override fun onDrag(event: MouseEvent, initial: Point2D) {
            drawMovement(initial, event.toPoint2D())
        }

        override fun onEnd(event: MouseEvent, initial: Point2D) {
            //Do nothing, this handles on drag event if mouse was moved
        }

        private fun drawMovement(initial: Point2D, current: Point2D) {
            val gc = currentCanvas.graphicsContext2D
            gc.strokeLine(initial.x, initial.y, current.x, current.y)
            updatePoints(current.x, current.y)
            paintOperationEmpty = false
        }
    }

    inner class StraightLinePaintStrategy : PaintStrategy {
        override fun onStart(event: MouseEvent) {
            setPoints(event.x, event.y)
            paintOperationEmpty = true
            drawMovement(event.toPoint2D(), event.toPoint2D())
            event.consume()
        }

        override fun onDrag(event: MouseEvent, initial: Point2D) {
            drawMovement(initial, event.toPoint2D())
        }

        override fun onEnd(event: MouseEvent, initial: Point2D) {
            //Do nothing, this handles on drag event if mouse was moved
        }

        private fun drawMovement(initial: Point2D, current: Point2D) {
            val gc = currentCanvas.graphicsContext2D
            // The whole preview layer is wiped on every drag, so only the latest line from the
            // anchor remains visible.
            gc.clearRect(0.0, 0.0, currentCanvas.width, currentCanvas.height)
            gc.strokeLine(initial.x, initial.y, current.x, current.y)
            updateMinAndMax(current.x, current.y)
            paintOperationEmpty = false
        }
    }

    inner class RectanglePaintStrategy : PaintStrategy {
        override fun onStart(event: MouseEvent) {
            setPoints(event.x, event.y)
            paintOperationEmpty = true
            // Offsetting the end by one pixel draws a 1x1 shape, so a click without a drag still
            // leaves a mark.
            drawMovement(event.toPoint2D(), event.toPoint2D().add(1.0, 1.0))
            event.consume()
        }

        override fun onDrag(event: MouseEvent, initial: Point2D) {
            drawMovement(initial, event.toPoint2D())
        }

        override fun onEnd(event: MouseEvent, initial: Point2D) {
            //Do nothing, this handles on drag event if mouse was moved
        }

        private fun drawMovement(initial: Point2D, current: Point2D) {
            val gc = currentCanvas.graphicsContext2D
            gc.clearRect(0.0, 0.0, currentCanvas.width, currentCanvas.height)

            val startX: Double = initial.x.coerceAtMost(current.x)
            val startY: Double = initial.y.coerceAtMost(current.y)
            val endX: Double = initial.x.coerceAtLeast(current.x)
            val endY: Double = initial.y.coerceAtLeast(current.y)

            val width: Double = endX - startX
            val height: Double = endY - startY

            gc.strokeRoundRect(startX, startY, width, height, 20.0, 20.0)
            // Only the anchor and the current corner are tracked. The bounds only grow, so they
            // always cover the rectangle, even after the drag shrinks.
            updateMinAndMax(current.x, current.y)
            paintOperationEmpty = false
        }
    }

    inner class EllipsePaintStrategy : PaintStrategy {
        override fun onStart(event: MouseEvent) {
            setPoints(event.x, event.y)
            paintOperationEmpty = true
            // Offsetting the end by one pixel draws a 1x1 shape, so a click without a drag still
            // leaves a mark.
            drawMovement(event.toPoint2D(), event.toPoint2D().add(1.0, 1.0))
            event.consume()
        }

        override fun onDrag(event: MouseEvent, initial: Point2D) {
            drawMovement(initial, event.toPoint2D())
        }

        override fun onEnd(event: MouseEvent, initial: Point2D) {
            //Do nothing, this handles on drag event if mouse was moved
        }

        private fun drawMovement(initial: Point2D, current: Point2D) {
            val gc = currentCanvas.graphicsContext2D
            gc.clearRect(0.0, 0.0, currentCanvas.width, currentCanvas.height)

            val startX: Double = initial.x.coerceAtMost(current.x)
            val startY: Double = initial.y.coerceAtMost(current.y)
            val endX: Double = initial.x.coerceAtLeast(current.x)
            val endY: Double = initial.y.coerceAtLeast(current.y)

            val width: Double = endX - startX
            val height: Double = endY - startY

            gc.strokeOval(startX, startY, width, height)
            // The oval is inscribed in the anchor-to-current box, so tracking those two corners is
            // enough to bound it.
            updateMinAndMax(current.x, current.y)
            paintOperationEmpty = false
        }
    }
}

/**
 * Exhaustive when: a new AnnotationTool entry will not compile until it is mapped here.
 */
fun AnnotationTool.toDrawingTool(): DrawingTool = when (this) {
    AnnotationTool.HandDraw -> DrawingTool.HandDraw
    AnnotationTool.StraightLine -> DrawingTool.StraightLine
    AnnotationTool.Rectangle -> DrawingTool.Rectangle
    AnnotationTool.Ellipse -> DrawingTool.Ellipse
}

/**
 * Returns the pen's own Color unchanged.
 */
fun AnnotationPenColor.toColor(): Color = value
