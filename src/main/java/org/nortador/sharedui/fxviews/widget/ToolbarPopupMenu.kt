/*
 * Lays out a fixed-width vertical popup menu of text items with thin separators, rebuilt on each
 * setMenuItems call. Enabled items report clicks, and Escape on the menu goes to the listener. The
 * menu also reports its own size through SoloMeasurable, which is derived from visibility and item
 * count rather than from layout.
 */
package org.nortador.sharedui.fxviews.widget

import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.layout.Background
import javafx.scene.layout.BackgroundFill
import javafx.scene.layout.CornerRadii
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import org.nortador.sharedui.fxviews.utils.SoloMeasurable
import org.nortador.sharedui.fxviews.utils.requestFocusOnHover
import org.nortador.sharedui.res.toColor
import org.nortador.sharedui.utils.onClick
import org.nortador.sharedui.utils.onEscapeClick
import org.nortador.sharedui.viewmodels.ToolbarPopupMenuItem

class ToolbarPopupMenu : VBox(), SoloMeasurable {

    var listener: ToolbarListener? = null

    init {
        styleClass.add("toolbar-menu-popup")
        prefWidth = 204.0
        maxWidth = 204.0
        onEscapeClick {
            listener?.onToolbarPopupMenuEscapeClick()
        }
    }

    /**
     * Clearing first drops the previous items and separators. Disabled items get no click handler.
     * A separator follows every item except the last, so 3 items give 5 children.
     */
    fun setMenuItems(items: List<ToolbarPopupMenuItem>) {
        children.clear()
        items.forEachIndexed { index, item ->
            val menuItem = ToolbarPopupItem(item.title, item.disabled)
            if (!item.disabled) {
                menuItem.onClick {
                    listener?.onToolbarMenuItemClicked(item)
                }
            }
            children.add(menuItem)
            if (index < items.size - 1) {
                // The separator is a 1 px white line, inset 16 px from each side.
                children.add(StackPane().apply {
                    prefHeight = 1.0
                    background = Background(
                        BackgroundFill(
                            "#FFFFFF".toColor(), CornerRadii(0.0), Insets(0.0, 16.0, 0.0, 16.0)
                        )
                    )
                })
            }
        }
    }

    /**
     * The width reported is 220 while the menu is visible and 0 when it is hidden, independent of
     * children.
     */
    override val calculatedWidth: Double get() = if (isVisible) 220.0 else 0.0

    /**
     * Only items are counted; separators are ignored. For example, 3 items give 16 + 3*47 + 3 + 5
     * = 165.
     */
    override val calculatedHeight: Double get() =
        if (isVisible) 16.0 + (children.filterIsInstance<ToolbarPopupItem>().size * 47.0) + 3 + 5 else 0.0


    /**
     * Each row is fixed at 46 px tall, with its label left-aligned 16 px in, and uses the disabled
     * style classes when disabled.
     */
    private class ToolbarPopupItem(title: String, disabled: Boolean) : StackPane() {

        private val label = Label()

        init {
            label.styleClass.add(if (!disabled) "toolbar-menu-popup-item-label" else "toolbar-menu-popup-item-label-disabled")
            styleClass.add(if (!disabled) "toolbar-menu-popup-item" else "toolbar-menu-popup-item-disabled")
            prefHeight = 46.0
            maxHeight = 46.0
            minHeight = 46.0
            label.text = title
            setMargin(label, Insets(0.0, 0.0, 0.0, 16.0))
            children.add(label)
            // Only enabled rows take focus through traversal or hover.
            if (!disabled) {
                isFocusTraversable = true
                requestFocusOnHover()
            }
            alignment = Pos.CENTER_LEFT

        }
    }

}
