/*
 * Shows a right-aligned stack of error notifications and reuses ErrorItem cells from a pool
 * instead of creating one per notification. setErrorNotifications takes the full current list each
 * time and matches it to the cells in use by errorTimestamp. Cells whose notification is gone go
 * back to the pool, fresh cells are filled for new notifications and slide in from the right. The
 * owner is told through onSizeUpdateRequest whenever the set of shown cells changed.
 */
package org.nortador.sharedui.fxviews.avatar

import javafx.animation.TranslateTransition
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.layout.AnchorPane
import javafx.scene.layout.VBox
import javafx.util.Duration
import org.nortador.sharedui.avatarmanager.statedata.ErrorNotificationItem
import org.nortador.sharedui.avatarmanager.statedata.NortadorOption

class ErrorPane(
    private val onSizeUpdateRequest: () -> Unit
) : AnchorPane() {

    private val idleCellPool = mutableListOf<ErrorItem>()
    private val inUseCells = mutableListOf<ErrorItem>()

    private val errorListView = VBox()

    private val animMap = hashMapOf<Node, TranslateTransition>()

    var onCloseErrorClicked: ((errorId: Long) -> Unit)? = null

    init
    {
        errorListView.spacing = 16.0
        errorListView.alignment = Pos.TOP_RIGHT
        errorListView.isFillWidth = false
        AnchorPane.setTopAnchor(errorListView, 0.0)
        AnchorPane.setRightAnchor(errorListView, 0.0)
        children.add(errorListView)
    }

    private class ErrorItem : Transcript()
    {

        /**
         * Holds the errorTimestamp of the shown notification and is the key that
         * setErrorNotifications matches on; -1 until setError runs.
         */
        var errorId: Long = -1L

        init
        {
            setStateError()
            removeAvatarPadding()
        }

        fun setError(errorNotificationItem: ErrorNotificationItem, onErrorClose: ((Long) -> Unit)?)
        {
            errorId = errorNotificationItem.errorTimestamp
            setText(errorNotificationItem.message)
            setOptions(errorNotificationItem.options.map {
                NortadorOption(it.text) {
                    it.action()
                }
            })
            setCloseButton {
                onErrorClose?.invoke(errorId)
            }
        }
    }

    fun setErrorNotifications(errorNotifications: List<ErrorNotificationItem>)
    {
        val currentIds = errorNotifications.map { it.errorTimestamp }
        val removedItems = inUseCells.filterTo(ArrayList()) { !currentIds.contains(it.errorId) }

        // Cells no longer shown go back to the idle pool for reuse.
        inUseCells.removeAll(removedItems)
        idleCellPool.addAll(removedItems)
        errorListView.children.removeAll(removedItems)

        val newItems = errorNotifications.filterTo(ArrayList()) { item ->
            inUseCells.none { it.errorId == item.errorTimestamp }
        }

        // Tops up the pool only by the shortfall: with 3 new items and 1 idle cell, 2 cells are
        // created.
        repeat(( newItems.size - idleCellPool.size).coerceAtLeast(0)) {
            idleCellPool.add(ErrorItem())
        }

        val newErrorItems = newItems.map {
            idleCellPool.removeFirst().also{ item ->
                inUseCells.add(item)
                // Each cell is inserted at index 0, so it appears above older ones, and later
                // entries in the list end up above earlier ones.
                errorListView.children.add(0, item)
                // Passes the value that onCloseErrorClicked has now; setting the property later
                // reaches a cell only once it is filled again.
                item.setError(it, onCloseErrorClicked)
            }
        }

        newErrorItems.forEach { item ->
            addAnimation(item)
        }

        if(newErrorItems.isNotEmpty() || removedItems.isNotEmpty()) onSizeUpdateRequest()
    }

    // Slides the node in from the right, reusing a cached transition per node.
    private fun addAnimation(node: Node)
    {
        (animMap[node] ?: TranslateTransition(
            Duration(200.0), node).also { animMap[node] = it }).apply {
            stop()
            fromX = 200.0
            toX = 0.0
            playFromStart()
        }
    }
}
