/*
 * Shows a row made of a left arrow, a strip of dots and a right arrow, with one dot marked as the
 * current page. Clicks on the arrows go to the nullable prevClicked and nextClicked callbacks.
 * changePageCountAndSelection grows or shrinks the dot strip to the page count and then marks the
 * selection. The right arrow is removed from the row when hidden, while the left arrow only turns
 * invisible and keeps its space.
 */
package org.nortador.sharedui.fxviews.avatar

import javafx.geometry.Pos
import javafx.scene.image.Image
import javafx.scene.layout.HBox
import javafx.scene.shape.Circle
import org.nortador.sharedui.fxviews.utils.ImageContainer
import org.nortador.sharedui.res.Colors
import org.nortador.sharedui.res.ImageResources
import org.nortador.sharedui.res.toColor
import org.nortador.sharedui.utils.onClick

class PagerIndicator(dotSpacing: Double = 9.0, arrowSpacing: Double = 8.0): HBox() {

    private val arrowLeft = ImageContainer(32.0, 32.0,
        Image(ImageResources.icArrowLeft, 17.0, 17.0, true, true) )
    private val arrowRight = ImageContainer(32.0, 32.0,
        Image(ImageResources.icArrowRight, 17.0, 17.0, true, true) )
    private val dotContainer = HBox()

    var nextClicked: (() -> Unit)? = null
    var prevClicked: (() -> Unit)? = null

    init {
        alignment = Pos.CENTER
        dotContainer.alignment  = Pos.CENTER
        dotContainer.spacing = dotSpacing
        children.addAll(arrowLeft, dotContainer, arrowRight)
        spacing = arrowSpacing
        // The callbacks are read at click time, so they can be assigned after construction; while
        // they are null, a click does nothing.
        arrowLeft.onClick { prevClicked?.invoke() }
        arrowRight.onClick { nextClicked?.invoke() }
        prefHeight = 44.0
    }

    fun changePageCountAndSelection(pageCount: Int, selectionIdx: Int) {
        val currentCount = dotContainer.children.size
        if (currentCount < pageCount) {
            val i = pageCount - currentCount
            repeat(i) {
                dotContainer.children.add(IndicatorDot())
            }
        } else if (currentCount > pageCount) {
            // Dots are removed from the front: going from 5 to 3 removes indices 0 and 1.
            dotContainer.children.remove(0, currentCount - pageCount)
        }
        changeSelection(selectionIdx)
    }

    fun changeSelection(selectionIdx: Int) {
        // An index out of range, such as any index when there are no pages, leaves every dot as it
        // was.
        if (selectionIdx in 0 until dotContainer.children.size) {
            dotContainer.children.forEach {
                (it as IndicatorDot).isActive = false
            }
            (dotContainer.children[selectionIdx] as IndicatorDot).isActive = true
        }
    }

    fun showHideRightArrow(isVisible: Boolean) {
        if (isVisible && !children.contains(arrowRight)) {
            children.add(arrowRight)
        } else if (!isVisible && children.contains(arrowRight)) {
            children.remove(arrowRight)
        }

    }

    fun showHideLeftArrow(isVisible: Boolean) {
        arrowLeft.isVisible = isVisible
    }

    /**
     * A dot of radius 2 drawn in white24 until isActive is first set; after that it is solid white
     * when active and white20 when not.
     */
    private class IndicatorDot: Circle(2.0) {
        init {
            fill = Colors.white24Color
        }

        var isActive = false
            set(value) {
                field = value
                fill = if(value) "#FFFFFF".toColor() else Colors.white20Color
            }
    }
}
