package org.nortador.sharedui.annotations

import javafx.geometry.Point2D
import javafx.scene.canvas.GraphicsContext
import javafx.scene.input.MouseEvent

open class HandDrawPaintStrategy : PaintStrategy() {
    // Every point of the stroke in progress, in drawing order.
    protected val points = mutableListOf<Point2D>()

    override fun onStart(event: MouseEvent) {
        drawingState.setPoints(event.x, event.y)
        drawingState.paintOperationEmpty = true
        points.clear()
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
        points.add(current)
        canvas!!.graphicsContext2D.draw(initial.x, initial.y, current.x, current.y)
        drawingState.updatePoints(current.x, current.y)
        drawingState.paintOperationEmpty = false
    }

    protected open fun GraphicsContext.draw(x1: Double, y1: Double, x2: Double, y2: Double) {
        strokeLine(x1, y1, x2, y2)
    }
}

open class StraightLinePaintStrategy : PaintStrategy() {
    override fun onStart(event: MouseEvent) {
        drawingState.setPoints(event.x, event.y)
        drawingState.paintOperationEmpty = true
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
        val gc = canvas!!.graphicsContext2D
        // The whole preview layer is wiped on every drag, so only the latest line from the
        // anchor remains visible.
        gc.clearRect(0.0, 0.0, gc.canvas.width, gc.canvas.height)
        gc.strokeLine(initial.x, initial.y, current.x, current.y)
        drawingState.updateMinAndMax(current.x, current.y)
        drawingState.paintOperationEmpty = false
    }
}

/**
 * A shape in the box from the anchor to the pointer (rectangle, ellipse), redrawn on every drag.
 */
abstract class BoxPaintStrategy : PaintStrategy() {
    override fun onStart(event: MouseEvent) {
        drawingState.setPoints(event.x, event.y)
        drawingState.paintOperationEmpty = true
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
        val gc = canvas!!.graphicsContext2D
        gc.clearRect(0.0, 0.0, gc.canvas.width, gc.canvas.height)

        val startX: Double = initial.x.coerceAtMost(current.x)
        val startY: Double = initial.y.coerceAtMost(current.y)
        val endX: Double = initial.x.coerceAtLeast(current.x)
        val endY: Double = initial.y.coerceAtLeast(current.y)

        gc.drawShape(startX, startY, endX - startX, endY - startY)
        // Only the anchor and the current corner are tracked: the shape lies in their box, and the
        // bounds only grow, so they always cover it, even after the drag shrinks.
        drawingState.updateMinAndMax(current.x, current.y)
        drawingState.paintOperationEmpty = false
    }

    protected abstract fun GraphicsContext.drawShape(startX: Double, startY: Double, width: Double, height: Double)
}

open class RectanglePaintStrategy : BoxPaintStrategy() {
    override fun GraphicsContext.drawShape(startX: Double, startY: Double, width: Double, height: Double) =
        drawRect(startX, startY, width, height)

    protected open fun GraphicsContext.drawRect(startX: Double, startY: Double, width: Double, height: Double) {
        strokeRoundRect(startX, startY, width, height, 20.0, 20.0)
    }
}

open class EllipsePaintStrategy : BoxPaintStrategy() {
    override fun GraphicsContext.drawShape(startX: Double, startY: Double, width: Double, height: Double) =
        drawOval(startX, startY, width, height)

    protected open fun GraphicsContext.drawOval(startX: Double, startY: Double, width: Double, height: Double) {
        strokeOval(startX, startY, width, height)
    }
}
