/*
 * Stacks a widget container above an avatar pane and a toolbar popup, all anchored top-right, and
 * reports its total size through onResizeRequest. Height changes from the two panes flow through
 * setContainerHeights, which slides the avatar pane and the popup down by the widget height and
 * disables any pane whose height is not positive. Changes in child size or popup visibility, and
 * toolbar state updates, each send a fresh resize request with the recalculated width and height.
 */
package org.nortador.sharedui.fxviews

import javafx.scene.layout.AnchorPane
import javafx.scene.layout.Background
import org.nortador.sharedui.avatarmanager.statedata.SoloAvatarStateData
import org.nortador.sharedui.fxviews.avatar.AvatarListener
import org.nortador.sharedui.fxviews.avatar.AvatarViewPane
import org.nortador.sharedui.fxviews.models.TimerViewState
import org.nortador.sharedui.fxviews.models.WidgetState
import org.nortador.sharedui.fxviews.utils.SoloMeasurable
import org.nortador.sharedui.fxviews.widget.ToolbarListener
import org.nortador.sharedui.fxviews.widget.ToolbarPopupMenu
import org.nortador.sharedui.fxviews.widget.WidgetContainerPane
import org.nortador.sharedui.fxviews.widget.WidgetListener
import org.nortador.sharedui.viewmodels.ToolbarViewState
import org.nortador.sharedui.fxviews.anims.ContainerAnimation
import kotlin.math.max

/**
 * The avatar container that stacks all the avatar components vertically.
 */
class SoloContainer(private val onResizeRequest: (Double, Double) -> Unit) :
    AnchorPane(), SoloMeasurable {

    /**
     * The first callback asks the host to resize; the second stores the avatar pane's height as
     * the second element of containerHeights.
     */
    private val avatarViewPane = AvatarViewPane(
        { _, _ -> makeResizeRequest() },
        { setContainerHeights(containerHeights.copy(second = it)) }
    )
    /**
     * Moves the avatar pane vertically so that it sits below the widget container.
     */
    private val avatarContainerAnimation = ContainerAnimation(avatarViewPane)

    /**
     * Its height callback stores the widget container height as the first element of
     * containerHeights; the width is ignored.
     */
    private val widgetContainerPane = WidgetContainerPane(
        { _, _ -> makeResizeRequest() },
        { width, height -> setContainerHeights(containerHeights.copy(first = height)) }
    )

    /**
     * First is the widget container height, second the avatar pane height; both start at zero.
     */
    private var containerHeights = 0.0 to 0.0
    private val toolbarPopupMenu = ToolbarPopupMenu()


    init {
        background = Background.EMPTY

        setTopAnchor(avatarViewPane, 0.0)
        setRightAnchor(avatarViewPane, 0.0)

        setTopAnchor(widgetContainerPane, 0.0)
        setRightAnchor(widgetContainerPane, 0.0)

        // The popup sits 16 pixels in from the top-right corner and is later shifted down by the
        // widget height, like the avatar pane.
        setTopAnchor(toolbarPopupMenu, 16.0)
        setRightAnchor(toolbarPopupMenu, 16.0)
        toolbarPopupMenu.isVisible = false
        // Visibility feeds into the calculated size, so each show or hide asks the host to resize.
        toolbarPopupMenu.visibleProperty().addListener { _, _, _ ->
            makeResizeRequest()
        }
        children.addAll(avatarViewPane, widgetContainerPane, toolbarPopupMenu)
    }


    private fun setContainerHeights(value: Pair<Double, Double>) {
        // Equal pairs are skipped, so a repeated height does not restart the slide animation or
        // touch the disabled flags.
        if (containerHeights != value) {
            containerHeights = value
            onContainerSizeChanged(containerHeights)
        }
    }


    override fun getCalculatedWidth(): Double {
        return max(
            max(avatarViewPane.calculatedWidth, widgetContainerPane.calculatedWidth),
            toolbarPopupMenu.calculatedWidth,
        )
    }

    /**
     * The widget container stacks above the avatar pane and the popup, which overlap each other;
     * for example, widget 120, avatar 300 and popup 200 give 120 + 300 = 420.
     */
    override fun getCalculatedHeight(): Double {
        return widgetContainerPane.calculatedHeight +
                max(
                    avatarViewPane.calculatedHeight,
                    toolbarPopupMenu.calculatedHeight
                )
    }

    fun changeState(avatarState: SoloAvatarStateData) {
        avatarViewPane.changeState(avatarState)
    }

    fun changeWidgetState(widgetState: WidgetState) {
        widgetContainerPane.setWidgetState(widgetState)
        toolbarPopupMenu.isVisible = widgetState.isToolbarPopupVisible
    }

    fun setWidgetListener(widgetListener: WidgetListener) {
        widgetContainerPane.listener = widgetListener
        // The listener must also implement ToolbarListener and AvatarListener, or these casts
        // throw ClassCastException.
        toolbarPopupMenu.listener = widgetListener as ToolbarListener
        avatarViewPane.listener = widgetListener as AvatarListener
    }

    fun setTimerState(timerViewState: TimerViewState) {
        widgetContainerPane.setTimerState(timerViewState)
    }

    fun setToolbarState(toolbarViewState: ToolbarViewState) {
        toolbarPopupMenu.setMenuItems(toolbarViewState.menuItems)
        widgetContainerPane.setUserLoginStatus(
            toolbarViewState.isLoggedIn,
            toolbarViewState.isUserSubscriptionValid
        )
        // Menu items and login status can change the popup and widget sizes, so the host is asked
        // to resize afterwards.
        makeResizeRequest()
    }

    private fun makeResizeRequest() {
        onResizeRequest(calculatedWidth, calculatedHeight)
    }

    private fun onContainerSizeChanged(heights: Pair<Double, Double>) {
        // The avatar pane animates from its current offset to the widget height, while the popup
        // jumps to that offset at once.
        avatarContainerAnimation.start(heights.first)
        toolbarPopupMenu.translateY = heights.first
        enableDisableViews(heights)
    }

    private fun enableDisableViews(heights: Pair<Double, Double>) {
        // A pane with zero or negative height is disabled, so it stops taking input.
        widgetContainerPane.isDisable = heights.first <= 0.0
        avatarViewPane.isDisable = heights.second <= 0.0
    }
}
