/*
 * Stacks a widget pane, a sticky-notification pane, an avatar pane and a toolbar popup against the
 * top-right corner of one AnchorPane, and reports their combined size to the host through
 * onResizeRequest. Each child pane gets two callbacks: one that re-sends the overall size, and one
 * that stores its new height in containerHeights. Storing a changed height moves the avatar and
 * sticky panes, moves the popup below the widget pane, and disables any pane whose height is zero.
 * The public methods pass view state through to the matching child.
 */
package org.nortador.sharedui.fxviews

import javafx.scene.layout.AnchorPane
import javafx.scene.layout.Background
import kotlin.math.max
import org.nortador.sharedui.avatarmanager.statedata.SoloAvatarStateData
import org.nortador.sharedui.fxviews.anims.ContainerAnimation
import org.nortador.sharedui.fxviews.avatar.AvatarListener
import org.nortador.sharedui.fxviews.avatar.AvatarViewPane
import org.nortador.sharedui.fxviews.models.TimerViewState
import org.nortador.sharedui.fxviews.models.WidgetState
import org.nortador.sharedui.fxviews.stickynotifs.StickyNotificationListener
import org.nortador.sharedui.fxviews.stickynotifs.StickyNotificationViewPane
import org.nortador.sharedui.fxviews.utils.SoloMeasurable
import org.nortador.sharedui.fxviews.widget.ToolbarListener
import org.nortador.sharedui.fxviews.widget.ToolbarPopupMenu
import org.nortador.sharedui.fxviews.widget.WidgetContainerPane
import org.nortador.sharedui.fxviews.widget.WidgetListener
import org.nortador.sharedui.viewmodels.StickyNotificationViewState
import org.nortador.sharedui.viewmodels.ToolbarViewState

class SoloContainer(private val onResizeRequest: (Double, Double) -> Unit) : AnchorPane(), SoloMeasurable {

    private val avatarViewPane: AvatarViewPane = AvatarViewPane(
        { _, _ -> makeResizeRequest() },
        { avatarHeight: Double ->
            setContainerHeights(containerHeights.copy(avatarContainerH = avatarHeight))
        }
    )
    private val avatarContainerAnimation: ContainerAnimation = ContainerAnimation(avatarViewPane)

    private val widgetContainerPane: WidgetContainerPane = WidgetContainerPane(
        { _, _ -> makeResizeRequest() },
        { _, widgetContainerH: Double ->
            setContainerHeights(containerHeights.copy(widgetContainerH = widgetContainerH))
        }
    )

    private val stickyNotificationViewPane: StickyNotificationViewPane = StickyNotificationViewPane(
        { _, _ -> makeResizeRequest() },
        { stickyNotificationContainerH: Double ->
            setContainerHeights(containerHeights.copy(stickyNotificationContainerH = stickyNotificationContainerH))
        }
    )
    private val stickyNotificationContainerAnimation: ContainerAnimation = ContainerAnimation(stickyNotificationViewPane)

    /**
     * Starts at all zeros, so the first nonzero height any pane reports takes effect; equality of
     * the data class compares all three heights, so re-reporting an unchanged height (e.g. avatar
     * 40.0 again) does nothing.
     */
    private var containerHeights: ContainerHeight = ContainerHeight(0.0, 0.0, 0.0)
        private set(newValue) {
            if (field != newValue) {
                field = newValue
                onContainerSizeChanged(field)
            }
        }

    private val toolbarPopupMenu: ToolbarPopupMenu = ToolbarPopupMenu()

    init {
        background = Background.EMPTY

        setTopAnchor(avatarViewPane, 0.0)
        setRightAnchor(avatarViewPane, 0.0)

        setTopAnchor(widgetContainerPane, 0.0)
        setRightAnchor(widgetContainerPane, 0.0)

        setTopAnchor(stickyNotificationViewPane, 0.0)
        setRightAnchor(stickyNotificationViewPane, 0.0)

        setTopAnchor(toolbarPopupMenu, 16.0)
        setRightAnchor(toolbarPopupMenu, 16.0)
        toolbarPopupMenu.isVisible = false
        // Showing or hiding the popup asks the host to resize, whoever changed the visibility.
        toolbarPopupMenu.visibleProperty().addListener { _, _, _ -> makeResizeRequest() }

        // In this order the widget pane is drawn over the sticky and avatar panes, and the popup
        // is drawn over everything.
        children.addAll(avatarViewPane, stickyNotificationViewPane, widgetContainerPane, toolbarPopupMenu)
    }

    /**
     * All four children share the right edge, so the widest child sets the width.
     */
    override val calculatedWidth: Double
        get() = listOf(
            avatarViewPane.calculatedWidth,
            widgetContainerPane.calculatedWidth,
            toolbarPopupMenu.calculatedWidth,
            stickyNotificationViewPane.calculatedWidth
        ).max()

    /**
     * The avatar and the popup count as one band, so only the taller adds to the height; e.g.
     * widget 50, avatar 120, popup 200, sticky 30 gives 50 + 200 + 30 = 280.
     */
    override val calculatedHeight: Double
        get() = widgetContainerPane.calculatedHeight + max(avatarViewPane.calculatedHeight, toolbarPopupMenu.calculatedHeight) +
                stickyNotificationViewPane.calculatedHeight

    fun changeState(avatarState: SoloAvatarStateData) {
        avatarViewPane.changeState(avatarState)
    }

    fun changeWidgetState(widgetState: WidgetState) {
        widgetContainerPane.setWidgetState(widgetState)
        // Popup visibility follows the widget state; the visibility listener from init then sends
        // a resize request.
        toolbarPopupMenu.isVisible = widgetState.isToolbarPopupVisible
    }

    fun setWidgetListener(widgetListener: WidgetListener) {
        widgetContainerPane.listener = widgetListener
        // The listener must also implement ToolbarListener, AvatarListener and
        // StickyNotificationListener. If it does not, a cast throws ClassCastException after the
        // widget pane's listener has already been set.
        toolbarPopupMenu.listener = widgetListener as ToolbarListener
        avatarViewPane.listener = widgetListener as AvatarListener
        stickyNotificationViewPane.listener = widgetListener as StickyNotificationListener
    }

    fun setTimerState(timerViewState: TimerViewState) {
        widgetContainerPane.setTimerState(timerViewState)
    }

    fun setToolbarState(toolbarViewState: ToolbarViewState) {
        toolbarPopupMenu.setMenuItems(toolbarViewState.menuItems)
        widgetContainerPane.setUserLoginStatus(toolbarViewState.isLoggedIn, toolbarViewState.isUserSubscriptionValid)
        // New menu items or login status can change the popup and widget sizes, so the total size
        // is sent again.
        makeResizeRequest()
    }

    fun setStickyNotificationState(stickyNotificationViewState: StickyNotificationViewState) {
        stickyNotificationViewPane.setNotifications(stickyNotificationViewState)
    }

    private fun makeResizeRequest() {
        onResizeRequest(calculatedWidth, calculatedHeight)
    }

    private fun onContainerSizeChanged(containerHeight: ContainerHeight) {
        // With widget 50 and sticky 30, the avatar target is 80 and the sticky target is 50. Only
        // the avatar animation is given makeResizeRequest as its callback.
        avatarContainerAnimation.start(containerHeight.avatarPosition) { makeResizeRequest() }
        stickyNotificationContainerAnimation.start(containerHeight.stickNotificationPosition)
        // Places the popup just under the widget pane, in addition to its 16.0 anchor offset.
        toolbarPopupMenu.translateY = containerHeight.widgetContainerH

        enableDisableViews(containerHeight)
    }

    private fun enableDisableViews(containerHeight: ContainerHeight) {
        // A pane whose reported height is 0, such as the sticky pane with no notifications, is
        // disabled; any positive height enables it again.
        widgetContainerPane.isDisable = !containerHeight.isWidgetContainerEnabled
        avatarViewPane.isDisable = !containerHeight.isAvatarContainerEnabled
        stickyNotificationViewPane.isDisable = !containerHeight.isStickyNotificationContainerEnabled
    }

    /**
     * Holds the last height reported by each pane; the positions and enabled flags below are
     * derived from these three heights only.
     */
    private data class ContainerHeight(val widgetContainerH: Double, val avatarContainerH: Double,
                                       val stickyNotificationContainerH: Double) {

        // Avatar is placed below the widget container and the sticky notifications
        val avatarPosition: Double
            get() = widgetContainerH + stickyNotificationContainerH

        // Sticky notifications are placed right below the widget container
        val stickNotificationPosition: Double
            get() = widgetContainerH

        val isAvatarContainerEnabled: Boolean
            get() = avatarContainerH > 0

        val isWidgetContainerEnabled: Boolean
            get() = widgetContainerH > 0

        val isStickyNotificationContainerEnabled: Boolean
            get() = stickyNotificationContainerH > 0
    }
}
