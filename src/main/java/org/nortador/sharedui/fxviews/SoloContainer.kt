/*
 * Stacks an avatar pane, a widget pane, a sticky notification pane, a class notes pane and a
 * toolbar popup in one transparent JavaFX AnchorPane, all pinned to the top-right corner. Each
 * pane reports its own height through a callback that goes into setContainerHeights, which keeps
 * one ContainerHeight snapshot. Only a real change to that snapshot runs onContainerSizeChanged,
 * which moves the panes and disables any pane with no height. Resize requests reach the host
 * through onResizeRequest on the FX thread, carrying the widest child width and the summed height.
 */
package org.nortador.sharedui.fxviews

import javafx.application.Platform
import javafx.scene.layout.AnchorPane
import javafx.scene.layout.Background
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import org.nortador.core.spacecontextservice.model.LocalizationContext
import org.nortador.sharedui.avatarmanager.statedata.SoloAvatarStateData
import org.nortador.sharedui.fxviews.anims.ContainerAnimation
import org.nortador.sharedui.fxviews.avatar.AvatarListener
import org.nortador.sharedui.fxviews.avatar.AvatarViewPane
import org.nortador.sharedui.fxviews.classnotes.ClassNotesViewPane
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
import kotlin.math.max

class SoloContainer(localizationContextFlow: StateFlow<LocalizationContext>,
                    viewModelScope: CoroutineScope,
                    screenWidthProvider: () -> Double,
                    private val onResizeRequest: (Double, Double) -> Unit) :
    AnchorPane(), SoloMeasurable {
    private val avatarViewPane: AvatarViewPane
    private val avatarContainerAnimation: ContainerAnimation
    private val widgetContainerPane: WidgetContainerPane
    private val stickyNotificationViewPane: StickyNotificationViewPane
    private val stickyNotificationContainerAnimation: ContainerAnimation
    private val classNotesViewPane: ClassNotesViewPane
    /**
     * Replaced only through setContainerHeights, so every height change passes the equality check
     * there.
     */
    private var containerHeights: ContainerHeight
    private val toolbarPopupMenu: ToolbarPopupMenu
    /**
     * Data-class equality compares all four heights, so a callback that repeats the current height
     * causes no animation and no resize.
     */
    private fun setContainerHeights(value: ContainerHeight) {
        if (containerHeights != value) {
            containerHeights = value
            onContainerSizeChanged(containerHeights)
        }
    }

    /**
     * The children share the right anchor and overlap, so the width is the widest child; for
     * widths 300, 280, 200, 320 and 0 it is 320.
     */
    override val calculatedWidth: Double get() {
        return listOf(avatarViewPane.calculatedWidth,
            widgetContainerPane.calculatedWidth,
            toolbarPopupMenu.calculatedWidth,
            stickyNotificationViewPane.calculatedWidth,
            classNotesViewPane.calculatedWidth).max()
    }

    /**
     * The widget, sticky and class notes heights are summed, while the avatar and toolbar popup
     * add only the larger of the two; for example 60 + max(100, 40) + 30 + 0 = 190.
     */
    override val calculatedHeight: Double get() {
        return widgetContainerPane.calculatedHeight + max(avatarViewPane.calculatedHeight,
            toolbarPopupMenu.calculatedHeight) +
                stickyNotificationViewPane.calculatedHeight +
                classNotesViewPane.calculatedHeight
    }

    fun changeState(avatarState: SoloAvatarStateData) {
        avatarViewPane.changeState(avatarState)
    }

    /**
     * Changing the popup's visibility fires the listener added in init, which then requests a
     * resize.
     */
    fun changeWidgetState(widgetState: WidgetState) {
        widgetContainerPane.setWidgetState(widgetState)
        toolbarPopupMenu.isVisible = widgetState.isToolbarPopupVisible
    }

    fun setWidgetListener(widgetListener: WidgetListener) {
        widgetContainerPane.listener = widgetListener
        // The one listener serves every pane: WidgetListener extends ToolbarListener,
        // AvatarListener and StickyNotificationListener.
        toolbarPopupMenu.listener = widgetListener
        avatarViewPane.listener = widgetListener
        stickyNotificationViewPane.listener = widgetListener
    }

    fun setToolbarState(toolbarViewState: ToolbarViewState) {
        toolbarPopupMenu.setMenuItems(toolbarViewState.menuItems)
        widgetContainerPane.setUserLoginStatus(toolbarViewState.isLoggedIn,
            toolbarViewState.isUserSubscriptionValid)
        // Of the public state setters, only this one requests a resize directly.
        makeResizeRequest()
    }

    fun setStickyNotificationState(stickyNotificationViewState: StickyNotificationViewState) {
        stickyNotificationViewPane.setNotifications(stickyNotificationViewState)
    }

    fun setClassNotesState(isEnabled: Boolean, text: String) {
        classNotesViewPane.setState(isEnabled, text)
    }

    private fun makeResizeRequest() {
        // The sizes are read when the deferred call runs, not when it is posted, so the request
        // reports the layout at that later time; each call posts its own request.
        Platform.runLater {
            onResizeRequest(calculatedWidth,
                calculatedHeight)
        }
    }

    private fun onContainerSizeChanged(heights: ContainerHeight) {
        // The sticky pane sits just below the widget pane and the avatar below both; with widget
        // 60 and sticky 30, the sticky pane moves to 60 and the avatar to 90. Only the avatar
        // animation requests a resize when it finishes.
        avatarContainerAnimation.start(
            heights.avatarPosition) { this.makeResizeRequest() }
        stickyNotificationContainerAnimation.start(
            heights.stickNotificationPosition)
        // The class notes pane and the toolbar popup are moved straight below the widget pane,
        // with no animation.
        classNotesViewPane.translateY = heights.widgetContainerH
        toolbarPopupMenu.translateY = heights.widgetContainerH
        enableDisableViews(heights)
    }

    private fun enableDisableViews(heights: ContainerHeight) {
        // A pane whose reported height is zero or less is disabled, and it is enabled again once
        // it reports a positive height.
        widgetContainerPane.isDisable = !heights.isWidgetContainerEnabled
        avatarViewPane.isDisable = !heights.isAvatarContainerEnabled
        stickyNotificationViewPane.isDisable = !heights.isStickyNotificationContainerEnabled
        classNotesViewPane.isDisable = !heights.isClassNotesContainerEnabled
    }

    /**
     * An immutable snapshot of the four reported heights, from which the pane offsets and enabled
     * flags are derived.
     */
    private data class ContainerHeight(
        val widgetContainerH: Double,
        val avatarContainerH: Double,
        val stickyNotificationContainerH: Double,
        val classNotesContainerH: Double
    ) {
        val avatarPosition: Double
            get() = widgetContainerH + stickyNotificationContainerH
        val stickNotificationPosition: Double
            get() = widgetContainerH
        val isAvatarContainerEnabled: Boolean
            get() = avatarContainerH > 0
        val isWidgetContainerEnabled: Boolean
            get() = widgetContainerH > 0
        val isStickyNotificationContainerEnabled: Boolean
            get() = stickyNotificationContainerH > 0
        val isClassNotesContainerEnabled: Boolean
            get() = classNotesContainerH > 0
    }

    /**
     * containerHeights is assigned first, as the height callbacks below read it.
     */
    init {
        containerHeights = ContainerHeight(0.0, 0.0, 0.0, 0.0)
        // Each pane gets two callbacks: a size change requests a resize, and a height report
        // copies the snapshot with only that pane's field replaced.
        avatarViewPane = AvatarViewPane(
            { _, _ -> makeResizeRequest() },
            { h: Double -> setContainerHeights(containerHeights.copy(avatarContainerH = h)) },
            screenWidthProvider)
        avatarContainerAnimation = ContainerAnimation(avatarViewPane)
        widgetContainerPane = WidgetContainerPane(
            localizationContextFlow = localizationContextFlow,
            viewModelScope = viewModelScope,
            { _, _ -> makeResizeRequest() },
            { _, h -> setContainerHeights(containerHeights.copy(widgetContainerH = h)) }
        )
        stickyNotificationViewPane = StickyNotificationViewPane(
            { _, _ -> makeResizeRequest() },
            { h -> setContainerHeights(containerHeights.copy(stickyNotificationContainerH = h)) }
        )
        stickyNotificationContainerAnimation = ContainerAnimation(stickyNotificationViewPane)
        classNotesViewPane = ClassNotesViewPane(
            { _, _ -> makeResizeRequest() },
            { h -> setContainerHeights(containerHeights.copy(classNotesContainerH = h)) }
        )
        toolbarPopupMenu = ToolbarPopupMenu()
        background = Background.EMPTY
        setTopAnchor(avatarViewPane, 0.0)
        setRightAnchor(avatarViewPane, 0.0)
        setTopAnchor(widgetContainerPane, 0.0)
        setRightAnchor(widgetContainerPane, 0.0)
        setTopAnchor(stickyNotificationViewPane, 0.0)
        setRightAnchor(stickyNotificationViewPane, 0.0)
        setTopAnchor(classNotesViewPane, 0.0)
        setRightAnchor(classNotesViewPane, 0.0)
        // The popup is inset 16 from the top and right edges and starts hidden.
        setTopAnchor(toolbarPopupMenu, 16.0)
        setRightAnchor(toolbarPopupMenu, 16.0)
        toolbarPopupMenu.isVisible = false
        toolbarPopupMenu.visibleProperty().addListener { _, _, _ -> makeResizeRequest() }
        // Later children are drawn on top, so the class notes pane is drawn over the toolbar
        // popup, which is drawn over the widget, sticky and avatar panes in turn.
        children.addAll(avatarViewPane,
            stickyNotificationViewPane,
            widgetContainerPane,
            toolbarPopupMenu,
            classNotesViewPane)
    }
}
