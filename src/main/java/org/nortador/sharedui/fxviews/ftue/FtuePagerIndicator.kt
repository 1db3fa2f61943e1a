/*
 * Shows at most four dots for any number of pages, highlights the dot mapped from the selected
 * page, and shrinks the end dots when pages lie beyond them. setPageCount resizes the dot list and
 * re-applies the last selection; setSelection maps the page to a dot, then rescales the end dots.
 * selectedIdx and selectedCircleIdx persist between calls so the previously lit dot can be
 * switched off.
 */
package org.nortador.sharedui.fxviews.ftue

import javafx.geometry.Pos
import javafx.scene.layout.HBox
import javafx.scene.shape.Circle
import kotlin.math.abs
import org.nortador.sharedui.res.Colors
import org.nortador.sharedui.res.toColor

class FtuePagerIndicator : HBox() {
    private val maxIndicatorCount = 4
    private var circleCount = 0
    private var pageCount = 0
    private var selectedIdx = -1
    private var selectedCircleIdx = -1

    init {
        prefHeight = 10.0
        maxHeight = 10.0
        spacing = 10.0
        alignment = Pos.CENTER
    }

    fun setPageCount(count: Int) {
        pageCount = count
        // Dot count is the page count capped at four; zero pages leave no dots.
        circleCount = if (pageCount > maxIndicatorCount) maxIndicatorCount else pageCount

        // Dots are added at the end or removed from the front until their number equals
        // circleCount.
        val isAdd = children.size <= circleCount
        val delta = abs(circleCount - children.size)

        for (i in 0 until delta) {
            if (isAdd) children.add(IndicatorDot())
            else children.removeAt(0)
        }

        // With the initial selectedIdx of -1 this call is ignored, so no dot lights until a page
        // is selected.
        setSelection(selectedIdx)
    }

    fun setSelection(idx: Int) {
        // Out-of-range indices are ignored and the previous selection stays.
        if (pageCount <= 0) return
        if ((idx < 0) || (idx >= pageCount)) return

        selectedIdx = idx

        (children.getOrNull(selectedCircleIdx) as IndicatorDot?)?.isActive = false

        // Example with 10 pages: brackets is 10 / 2 = 5, so page 0 maps to dot 0, pages 1 to 5 to
        // dot 1, pages 6 to 8 to dot 2 (for page 8, 7 / 5 + 1 = 2), and page 9 to dot 3.
        selectedCircleIdx = when {
            selectedIdx == 0 -> 0
            selectedIdx == pageCount - 1 -> circleCount - 1
            pageCount <= maxIndicatorCount -> selectedIdx
            else -> {
                // spread the inner pages evenly over the inner dots
                val brackets = pageCount / (maxIndicatorCount - 2)
                ((selectedIdx - 1) / brackets) + 1
            }
        }

        (children.getOrNull(selectedCircleIdx) as IndicatorDot?)?.isActive = true

        setIndicatorScaling()
    }

    private fun setIndicatorScaling() {
        // With 10 pages, selecting page 2 shrinks the first dot; the last dot stays small while 10
        // minus the selection exceeds 2, so up to page 7.
        val isLeftSmall = pageCount > maxIndicatorCount && selectedIdx > 1
        val isRightSmall = pageCount > maxIndicatorCount && pageCount - selectedIdx > 2

        // At least one dot exists here, since setSelection gets this far only when pageCount is
        // above zero.
        children[0].scaleX = if (isLeftSmall) 0.7 else 1.0
        children[0].scaleY = if (isLeftSmall) 0.7 else 1.0

        children.last().scaleX = if (isRightSmall) 0.7 else 1.0
        children.last().scaleY = if (isRightSmall) 0.7 else 1.0
    }

    private class IndicatorDot : Circle(5.0) {
        /**
         * The setter recolors the dot: plain white when active, white24Color otherwise.
         */
        var isActive: Boolean = false
            set(value) {
                field = value
                fill = if (value) "#FFFFFF".toColor() else Colors.white24Color
            }

        init {
            fill = Colors.white24Color
        }
    }
}
