/*
 * Keeps a right-aligned column of sticky notification views in step with a view state. Views whose
 * ids are still present are reused, views whose ids are gone are removed, and new ones are
 * inserted at the top and slide in from the right. After any change it reports the count-based
 * height to the container. It asks for a resize only when the number of views grew.
 */
package org.nortador.sharedui.fxviews.stickynotifs

import javafx.animation.TranslateTransition
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.layout.AnchorPane
import javafx.scene.layout.VBox
import javafx.util.Duration
import org.nortador.sharedui.fxviews.utils.SoloMeasurable
import org.nortador.sharedui.fxviews.utils.calculateWidth
import org.nortador.sharedui.viewmodels.StickyNotificationViewState

internal class StickyNotificationViewPane(
    private val onResizeRequest: (width: Double, height: Double) -> Unit,
    private val willContainerHeightChange: (Double) -> Unit
) :
    AnchorPane(), SoloMeasurable {

    private val notificationListView: VBox = VBox()
    private val inUseCells = ArrayList<StickyNotificationView>()
    private val animMap = HashMap<Node, TranslateTransition>()
    var listener: StickyNotificationListener? = null

    init {
        notificationListView.apply {
            spacing = 16.0
            alignment = Pos.TOP_RIGHT
            isFillWidth = false
        }

        setTopAnchor(notificationListView, 16.0)
        setRightAnchor(notificationListView, 16.0)
        children += notificationListView
    }

    override val calculatedWidth: Double
        get() = calculateWidth()

    override val calculatedHeight: Double
        get() = calculateHeight()

    fun setNotifications(notificationViewState: StickyNotificationViewState) {
        val oldItemCount = inUseCells.size

        // A view is kept as long as its id is still present, and kept views are not given the new
        // notification's content.
        val currentIds = notificationViewState.notifications.map { it.id }.toSet()
        val removedItems = inUseCells.filter { it.currentId !in currentIds }
        inUseCells.removeAll(removedItems)
        notificationListView.children.removeAll(removedItems)

        val newItems = notificationViewState.notifications.filter { notification ->
            inUseCells.none { it.currentId == notification.id }
        }

        val newItemViews = mutableListOf<StickyNotificationView>()
        newItems.forEach {
            val stickNotificationView = StickyNotificationView()
            inUseCells.add(stickNotificationView)
            // Index 0 puts each new view on top, so with several new items the last one in the
            // list ends up topmost.
            notificationListView.children.add(0, stickNotificationView)
            stickNotificationView.setNotification(it) { notification ->
                listener?.onStickyNotificationCloseClicked(notification)
            }
            newItemViews += stickNotificationView
        }

        newItemViews.forEach { addAnimation(it) }

        if (newItemViews.isNotEmpty() || removedItems.isNotEmpty()) {
            willContainerHeightChange(calculateHeight())
            // A swap of one removed and one added view keeps the count equal, so only the height
            // is reported and no resize is requested; 2 to 3 views does request one.
            if (oldItemCount < inUseCells.size) {
                onResizeRequest(calculatedWidth, calculatedHeight)
            }
        }
    }

    private fun addAnimation(node: Node) {
        // Stopping first restarts any transition still in the map from 200 px to the right; the
        // finish handler drops the entry.
        val transition = animMap.getOrPut(node) {
            TranslateTransition(Duration(200.0), node)
        }
        transition.stop()
        transition.fromX = 200.0
        transition.toX = 0.0
        transition.setOnFinished {
            animMap.remove(node)
        }
        transition.playFromStart()

    }

    private fun calculateWidth(): Double = notificationListView.calculateWidth() + 16.0

    /**
     * Every view counts as 88 px whatever its content, so three views give 264.
     */
    private fun calculateHeight(): Double = inUseCells.size * 88.0
}
