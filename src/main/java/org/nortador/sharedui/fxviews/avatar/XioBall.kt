package org.nortador.sharedui.fxviews.avatar

import javafx.scene.layout.StackPane
import javafx.scene.paint.Color
import javafx.scene.shape.Circle
import org.nortador.sharedui.res.Colors
import org.nortador.sharedui.res.Dimens
import org.nortador.sharedui.res.toColor

/**
 * The avatar ball; the ring around it shows while the avatar is idle or listening.
 */
class XioBall : StackPane() {
    private val ring = Circle(Dimens.xioBallRingSize / 2, Color.TRANSPARENT).apply {
        stroke = Colors.xioBallRingColor.toColor()
        strokeWidth = Dimens.xioBallRingWidth
    }

    var isRingVisible: Boolean
        get() = ring.isVisible
        set(value) { ring.isVisible = value }

    init {
        styleClass += "xioball"
        children.addAll(ring, Circle(Dimens.xioBallSize / 2, Colors.xioBallColor.toColor()))
        setPrefSize(Dimens.xioBallRingSize, Dimens.xioBallRingSize)
        setMaxSize(Dimens.xioBallRingSize, Dimens.xioBallRingSize)
        isFocusTraversable = true
        isVisible = false
        opacity = 0.0
    }
}
