package org.nortador.sharedui.annotations

import javafx.geometry.Point2D
import javafx.geometry.Rectangle2D
import javafx.scene.canvas.Canvas
import javafx.scene.canvas.GraphicsContext
import javafx.scene.input.MouseEvent

/**
 * Defines how one tool handles a mouse gesture. onDrag and onEnd also receive the initial point.
 * The overlay attaches the canvas the tool draws on and the state of the stroke in progress.
 */
abstract class PaintStrategy {
    var canvas: Canvas? = null
        private set
    lateinit var drawingState: DrawingState
        private set

    fun attach(canvas: Canvas, drawingState: DrawingState) {
        this.canvas = canvas
        this.drawingState = drawingState
    }

    abstract fun onStart(event: MouseEvent)

    abstract fun onDrag(event: MouseEvent, initial: Point2D)

    abstract fun onEnd(event: MouseEvent, initial: Point2D)

    protected fun MouseEvent.toPoint2D() = Point2D(x, y)

    /**
     * Runs [block] with a dashed stroke, then restores the previous stroke settings.
     */
    protected fun GraphicsContext.drawDashed(block: GraphicsContext.() -> Unit) {
        save()
        setLineDashes(lineWidth * 3, lineWidth * 3)
        block()
        restore()
    }
}

/**
 * The stroke in progress: its last point and the bounds it covers so far.
 */
class DrawingState {
    var currentPoint: Point2D? = null
    var paintOperationEmpty = true
    var minX: Double = 0.0
    var minY: Double = 0.0
    var maxX: Double = 0.0
    var maxY: Double = 0.0

    fun setPoints(x: Double, y: Double) {
        currentPoint = Point2D(x, y)
        minX = x
        minY = y
        maxX = x
        maxY = y
    }

    fun updatePoints(x: Double, y: Double) {
        currentPoint = Point2D(x, y)
        updateMinAndMax(x, y)
    }

    fun updateMinAndMax(x: Double, y: Double) {
        minX = minX.coerceAtMost(x)
        minY = minY.coerceAtMost(y)
        maxX = maxX.coerceAtLeast(x)
        maxY = maxY.coerceAtLeast(y)
    }

    /**
     * currentPoint is set to null so drags are ignored until the next press.
     */
    fun clearPoints() {
        currentPoint = null
        minX = 0.0
        minY = 0.0
        maxX = 0.0
        maxY = 0.0
    }

    fun toRectangle2D() = Rectangle2D(minX, minY, maxX - minX, maxY - minY)
}
