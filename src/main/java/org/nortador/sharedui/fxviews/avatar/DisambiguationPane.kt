/*
 * Places the disambiguation pager in a vertical box that starts 72 pixels below the top and
 * stretches to the other three edges, and links a PagerIndicator to it in both directions. Changes
 * to the pager's page count and current index update the indicator, and the indicator's next and
 * previous callbacks move the pager.
 */
package org.nortador.sharedui.fxviews.avatar

import javafx.scene.layout.AnchorPane
import javafx.scene.layout.VBox
import org.nortador.sharedui.avatarmanager.statedata.DisambiguationItem

class DisambiguationPane: AnchorPane() {

    private val itemContainer = VBox()

    private val disambiguationList = DisambiguationPager()

    private val indicator = PagerIndicator()

    init
    {
        AnchorPane.setTopAnchor(itemContainer, 72.0)
        AnchorPane.setRightAnchor(itemContainer, 0.0)
        AnchorPane.setLeftAnchor(itemContainer, 0.0)
        AnchorPane.setBottomAnchor(itemContainer, 0.0)
        itemContainer.children.addAll(
            disambiguationList
        )
        children.add(itemContainer)
        prefWidth = 348.0
        styleClass.add("disambiguation-pane")
        // Runs in init, so the listeners are in place before any setItems call changes the page
        // count.
        mediatePagerAndIndicator()
    }

    fun setItems(items: List<DisambiguationItem>)
    {
        disambiguationList.setItems(items)
    }

    private fun mediatePagerAndIndicator()
    {
        // The indicator is only shown when there is more than one page.
        disambiguationList.pageCountProperty().addListener { _, _, newValue ->
            if(!itemContainer.children.contains(indicator) && newValue.toInt() > 1)
            {
                // Appended after the pager, so the indicator sits beneath the pages.
                itemContainer.children.add(indicator)
            }
            else if(itemContainer.children.contains(indicator) && newValue.toInt() < 2)
            {
                itemContainer.children.remove(indicator)
            }
            // Passes the current index along with the count, so the indicator's selection stays
            // right after pages are added or removed.
            indicator.changePageCountAndSelection(newValue.toInt(), disambiguationList.currentPageIndex)
        }

        disambiguationList.currentPageIndexProperty().addListener { _, _, newValue ->
            indicator.changeSelection(newValue.toInt())
        }

        indicator.nextClicked = {
            disambiguationList.nextPage()
        }

        indicator.prevClicked = {
            disambiguationList.prevPage()
        }
    }
}
