/*
 * Shows a transparent, always-on-top stage over the current screen's visual bounds, where the user
 * draws shapes with the mouse. The selected paint strategy draws each stroke on currentCanvas. On
 * release, finishDrawOperation crops the touched region from a snapshot, paints it onto
 * mainCanvas, pushes it onto the undo stack and clears that region of currentCanvas. Undo and redo
 * move items between the two stacks, and repaint replays the undo stack onto a cleared mainCanvas.
 * A collector on the screen state resizes the canvases and the stage, then clears everything. The
 * control buttons call back into the colour, tool, history and close methods, and each of these
 * actions sends a tracking event.
 */
package org.nortador.sharedui.annotations

import java.util.Stack

import javafx.event.EventHandler
import javafx.geometry.Pos
import javafx.scene.Cursor
import javafx.scene.Scene
import javafx.scene.SnapshotParameters
import javafx.scene.canvas.Canvas
import javafx.scene.canvas.GraphicsContext
import javafx.scene.image.WritableImage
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

import org.nortador.sharedui.utils.DrawableOverlayEvents
import org.nortador.sharedui.viewmodels.usecases.AnnotationPenColor
import org.nortador.sharedui.viewmodels.usecases.CurrentScreenState

//Transparent overlay screen about multiple canvases
//Main canvas for history
//Current canvas for some shape drawn on mouse move
//Each tool is a (tool, icon, strategy) triple; with no initial paint colour the colour buttons are left out,
//and historyControls adds the undo, redo and clear buttons
open class DrawableOverlayScreen(
    currentScreenState: CurrentScreenState,
    private val events: DrawableOverlayEvents,
    private val isWindows: Boolean,
    tools: List<Triple<DrawingTool, String, PaintStrategy>>,
    initialPaintColor: AnnotationPenColor?,
    private var strokeWidth: Double,
    historyControls: Boolean,
    scope: CoroutineScope = CoroutineScope(Dispatchers.Main)
) : Stage(StageStyle.TRANSPARENT) {
    private val root: StackPane

    private val controlsContainer: DrawingControlsPane

    private val clearColor = Color.TRANSPARENT
    /**
     * When isWindows is true, every clear fills the cleared area with this dark colour at alpha
     * 0.01, so the area is not left fully transparent.
     */
    private val clearColorWindowsHack = Color(0.1, 0.1, 0.1, 0.01) //HACK WINDOWS transparent bullshit
    /**
     * With no initial colour the pen stays red, no colour buttons are built, and init never calls
     * setPaintColor.
     */
    private var paintColor: AnnotationPenColor = initialPaintColor ?: AnnotationPenColor.RED

    private val drawingState = DrawingState()

    /**
     * If a tool appears twice, the later triple's strategy wins in this map. The first triple
     * still sets the starting strategy and tool, and tools.first() throws if the list is empty.
     */
    private val paintStrategies = tools.associate { it.first to it.third }
    private var paintStrategy: PaintStrategy = tools.first().third

    private var selectedDrawingTool: DrawingTool = tools.first().first

    /**
     * The undo stack holds committed strokes as cropped images with their positions, in drawing
     * order. The redo stack holds undone strokes, with the latest undo on top.
     */
    private val undoStack = Stack<StackItem>()
    private val redoStack = Stack<StackItem>()

    /**
     * mainCanvas holds the committed strokes. currentCanvas sits above it, receives the mouse
     * input and shows the stroke in progress.
     */
    internal val mainCanvas: Canvas
    internal val currentCanvas: Canvas

    /**
     * Within this class the listener is only told about close clicks.
     */
    protected var listener: DrawableOverlayListener? = null
        private set

    fun setListener(listener: DrawableOverlayListener) {
        this.listener = listener
    }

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
        // Every strategy shares currentCanvas and drawingState, so the current point and bounds
        // they record are what the release handler and finishDrawOperation read.
        tools.forEach { it.third.attach(currentCanvas, drawingState) }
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
            tools = tools.map { it.first to it.second },
            colors = if (initialPaintColor == null) emptyList() else AnnotationPenColor.entries,
            historyControls = historyControls,
        )
        // This has to run after controlsContainer is assigned, because setPaintColor and
        // setDrawingTool both update its selection.
        if (initialPaintColor != null) setPaintColor(paintColor)
        setDrawingTool(selectedDrawingTool)

        StackPane.setAlignment(controlsContainer, Pos.BOTTOM_CENTER)

        // The order sets the stacking: mainCanvas is at the bottom, currentCanvas is above it and
        // takes the mouse events, and the controls are on top.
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
                // The bounds are read again from currentScreenState; the value emitted by the flow
                // is not used.
                val newScreenBounds = currentScreenState.getCurrentScreenVisualBounds()
                val newWidth: Double = newScreenBounds.width
                val newHeight: Double = newScreenBounds.height
                val newX: Double = newScreenBounds.minX
                val newY: Double = newScreenBounds.minY

                resizeFullscreenCanvas(mainCanvas, newWidth, newHeight)
                resizeFullscreenCanvas(currentCanvas, newWidth, newHeight)

                // Each setOn… call replaces the previous handler, so calling this again does not
                // stack duplicates.
                setCanvasDrawingListeners()

                this@DrawableOverlayScreen.width = newWidth
                this@DrawableOverlayScreen.height = newHeight
                this@DrawableOverlayScreen.x = newX
                this@DrawableOverlayScreen.y = newY

                // After a bounds change the stored crop positions would no longer match the
                // canvas, so all drawings and history are dropped. The clear comes after the new
                // size, so it covers the whole of it. false marks this clear as not user-initiated.
                clear(false)
            }
        }
    }

    internal fun setCanvasDrawingListeners() {
        currentCanvas.setOnMousePressed { event ->
            if (event.isPrimaryButtonDown) {
                // Only a press with the primary button starts a stroke.
                paintStrategy.onStart(event)
            }
        }
        currentCanvas.setOnMouseDragged { event ->
            drawingState.currentPoint?.let {
                // A drag is forwarded and consumed only while drawingState has a current point.
                paintStrategy.onDrag(event, it)
                event.consume()
            }
        }
        // Handling runs only once the primary button is no longer down. A stroke begun by a
        // primary press is then committed, and the tracked points and bounds are reset.
        currentCanvas.setOnMouseReleased { event ->
            if (!event.isPrimaryButtonDown) {
                drawingState.currentPoint?.let {
                    paintStrategy.onEnd(event, it)
                    finishDrawOperation(mainCanvas, currentCanvas)
                }
                drawingState.clearPoints()
                event.consume()
            }
        }
    }

    /**
     * Setting the cursor to null first makes the crosshair assignment a real change of the cursor
     * property, even if it was already the crosshair.
     */
    private fun setCursorChangeListeners() {
        onShown = EventHandler {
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

    /**
     * Example with strokeWidth 10, bounds x 100..200 and y 50..80 on a 1920×1080 snapshot: x=90,
     * y=40, w=200−100+1+20=121, h=80−50+1+20=51. Near an edge, minX=3 gives x=−7, which is coerced
     * to 0, and w is capped at the image width minus x.
     */
    private fun finishDrawOperation(dst: Canvas, src: Canvas) {
        // With nothing drawn, the method returns early, so the redo history is kept and nothing is
        // pushed.
        if (drawingState.paintOperationEmpty) {
            return
        }
        val params = SnapshotParameters().apply { fill = clearColor }
        //Take the snapshot at full opacity, then restore the canvas opacity
        src.opacity = 1.0
        val fullImage = src.snapshot(params, null)
        // Restores the 0.5 opacity that createFullscreenCanvas gives every canvas.
        src.opacity = 0.5
        val x = (drawingState.minX - strokeWidth).coerceIn(0.0..(fullImage.width - 1))
        val y = (drawingState.minY - strokeWidth).coerceIn(0.0..(fullImage.height - 1))
        val w = (drawingState.maxX - drawingState.minX + 1 + strokeWidth * 2).coerceIn(0.0..(fullImage.width - x))
        val h = (drawingState.maxY - drawingState.minY + 1 + strokeWidth * 2).coerceIn(0.0..(fullImage.height - y))
        val reader = fullImage.pixelReader
        // The crop origin and size are truncated to whole pixels, while the image is drawn at the
        // unrounded x and y.
        val image = WritableImage(reader, x.toInt(), y.toInt(), w.toInt(), h.toInt())
        dst.graphicsContext2D.drawImage(image, x, y)
        val gc = src.graphicsContext2D
        clear(gc, x, y, w, h)
        undoStack.push(StackItem(x, y, w, h, image))
        // A new stroke drops the redo history, so undone strokes cannot be redone after it.
        redoStack.clear()
    }

    /**
     * The tracking event is sent even when the undo stack is empty; in that case the stack move
     * does nothing and repaint still runs.
     */
    open fun undo() {
        events.trackAction(DrawableOverlayEvents.Action.UNDO)
        moveFromStack(undoStack, redoStack)
        repaint()
    }

    fun redo() {
        events.trackAction(DrawableOverlayEvents.Action.REDO)
        moveFromStack(redoStack, undoStack)
        repaint()
    }

    private fun createFullscreenCanvas(width: Double, height: Double): Canvas {
        val canvas = Canvas()
        canvas.width = width
        canvas.height = height
        canvas.opacity = 0.5
        val gc = canvas.graphicsContext2D
        clear(gc, width, height)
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

    /**
     * Clears both canvases and both stacks, so a clear cannot be undone. The explicit flag is only
     * passed on to tracking.
     */
    fun clear(explicit: Boolean = true) {
        events.trackAction(DrawableOverlayEvents.Action.CLEAR, explicit)
        val gc = mainCanvas.graphicsContext2D
        // Uses the stage's width and height, which the resize collector has already set to the new
        // bounds.
        clear(gc, width, height)
        val gc2 = currentCanvas.graphicsContext2D
        clear(gc2, width, height)
        undoStack.clear()
        redoStack.clear()
    }

    fun setPaintColor(color: AnnotationPenColor) {
        paintColor = color
        // Only currentCanvas gets the new stroke colour. Committed strokes are stored as pixels
        // and keep their old colour.
        currentCanvas.graphicsContext2D.stroke = paintColor.toColor()
        // For example, RED is tracked as "red".
        val colorName = color.name.lowercase()
        events.trackColor(colorName)
        controlsContainer.setSelectedColor(color.toColor())
    }

    fun setDrawingTool(drawingTool: DrawingTool) {
        // The tool choice is tracked even when the overlay does not offer that tool.
        events.trackTool(drawingTool.name)
        // A tool this overlay does not offer keeps the current one.
        paintStrategy = paintStrategies[drawingTool] ?: return
        selectedDrawingTool = drawingTool
        controlsContainer.setSelectedDrawingTool(drawingTool)
    }

    /**
     * Clears the whole area from the origin; the overload below clears only the given region.
     */
    private fun clear(gc: GraphicsContext, width: Double, height: Double) {
        gc.fill = clearColor
        gc.clearRect(0.0, 0.0, width, height)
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
        // Popping from an empty stack does nothing.
        if (from.empty()) return
        val top = from.pop()
        to.push(top)
    }

    /**
     * Replays every undo item in push order, so later strokes cover earlier ones. Each undo or
     * redo redraws all remaining strokes.
     */
    private fun repaint() {
        val gc = mainCanvas.graphicsContext2D
        clear(gc, mainCanvas.width, mainCanvas.height)
        for (layer in undoStack) {
            gc.drawImage(layer.image, layer.x, layer.y)
        }
    }

    /**
     * Holds one committed stroke: its crop rectangle on mainCanvas and the pixels copied from it.
     */
    private data class StackItem(val x: Double, val y: Double, val w: Double, val h: Double, val image: WritableImage)
}
