package org.nortador.sharedui.fxviews.stickynotifs

import javafx.animation.TranslateTransition
import javafx.event.EventHandler
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.layout.AnchorPane
import javafx.scene.layout.VBox
import javafx.util.Duration
import org.nortador.sharedui.fxviews.utils.SoloMeasurable
import org.nortador.sharedui.fxviews.utils.calculateWidth
import org.nortador.sharedui.viewmodels.StickyNotification
import org.nortador.sharedui.viewmodels.StickyNotificationViewState

/**
 *   Isolated pane displaying sticky notifications, stacked newest-first in its top right corner.
 **/
class StickyNotificationViewPane(
    private val onResizeRequest: (Double, Double) -> Unit,
    private val willContainerHeightChange: (Double) -> Unit
) : AnchorPane(), SoloMeasurable {

    private val notificationListView = VBox()

    var listener: StickyNotificationListener? = null

    private val inUseCells = mutableListOf<StickyNotificationView>()
    private val animMap = hashMapOf<Node, TranslateTransition>()

    init {
        notificationListView.spacing = 16.0
        notificationListView.alignment = Pos.TOP_RIGHT
        notificationListView.isFillWidth = false

        setTopAnchor(notificationListView, 16.0)
        setRightAnchor(notificationListView, 16.0)

        children.add(notificationListView)
    }

    override val calculatedWidth: Double get() = calculateWidth()
    override val calculatedHeight: Double get() = calculateHeight()

    fun setNotifications(notificationViewState: StickyNotificationViewState) {

        // Taken before removals so a net comparison is possible: two cells, one removed and one
        // added, gives 2 against 2 and requests no resize.
        val oldItemCount = inUseCells.size

        // Any existing items not corresponding to the provided view state are orphaned.
        val currentIds = notificationViewState.visibleNotifications.map { n -> n.id }.toSet()

        val removedItems = mutableListOf<StickyNotificationView>()
        // Orphans are collected first because removing from inUseCells while iterating it would
        // throw.
        inUseCells.forEach { if (it.currentId !in currentIds) removedItems.add(it) }
        inUseCells.removeAll(removedItems)
        notificationListView.children.removeAll(removedItems)

        // New incoming notifications are provided cells and introduced to the pane.
        val newItems =
            notificationViewState.visibleNotifications.filter { entry -> inUseCells.none { it.currentId == entry.id } }

        val newItemViews = mutableListOf<StickyNotificationView>()
        newItems.forEach { entry ->
            val stickNotificationView = StickyNotificationView()

            inUseCells.add(stickNotificationView)
            // Index 0 puts the newest cell on top; within one update, later entries in the view
            // state end up above earlier ones.
            notificationListView.children.add(0, stickNotificationView)

            stickNotificationView.setNotification(entry) { n: StickyNotification ->
                listener?.onStickyNotificationCloseClicked(n)
            }

            newItemViews.add(stickNotificationView)
        }

        // Each cell which is entering into the content of this pane has an animation added to it
        newItemViews.forEach { cell -> addAnimation(cell) }

        // If the height of this container will change, notify the parent.
        if (newItemViews.isNotEmpty() || removedItems.isNotEmpty()) {
            // Reported on any add or remove, including shrinking.
            willContainerHeightChange(calculateHeight())

            if (oldItemCount < inUseCells.size) {
                //If items have been added and the pane has summarily increased in size, request resize for parent.
                onResizeRequest(calculatedWidth, calculatedHeight)
            }
        }
    }

    private fun addAnimation(node: Node) {
        // A node's transition is reused; stop() lets playFromStart restart the slide cleanly.
        val t = animMap.getOrPut(node) { TranslateTransition(Duration(200.0), node) }.apply {
            stop()
            fromX = 200.0
            toX = 0.0
            onFinished = EventHandler {
                // Dropping finished entries keeps the map from holding removed cells.
                animMap.remove(node)
            }
        }

        t.playFromStart()
    }

    /**
     * The extra 16 covers the right anchor offset.
     */
    private fun calculateWidth() = calculateWidth(notificationListView) + 16.0
    /**
     * Height is fixed per cell, e.g. three cells give 264.
     */
    private fun calculateHeight() = 88.0 * inUseCells.size
}
