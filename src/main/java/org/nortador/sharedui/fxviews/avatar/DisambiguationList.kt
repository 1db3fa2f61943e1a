package org.nortador.sharedui.fxviews.avatar

import javafx.scene.layout.VBox
import org.nortador.sharedui.avatarmanager.statedata.DisambiguationItem

/**
 * One page of disambiguation options; a click on a row runs that option's action.
 */
class DisambiguationList : VBox() {
    val itemCount: Int
        get() = children.size

    fun setItems(items: List<DisambiguationItem>) {
        children.setAll(items.map { item -> DisambiguationCell().also { it.updateItem(item) } })
    }

    companion object {
        /** Rows per page; the application lowers it on short screens. */
        var MAX_ITEM_COUNT = 8
    }
}
