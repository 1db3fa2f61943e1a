/*
 * Shows disambiguation items spread over pages of DisambiguationList nodes, and hides the built-in
 * paging buttons so that callers step through pages with nextPage and prevPage. setItems resizes
 * the page list, keeps pageCount equal to its size and fills each page with one chunk of items.
 * The page factory hands the control whichever list sits at the requested index.
 */
package org.nortador.sharedui.fxviews.avatar

import javafx.scene.control.Pagination
import javafx.scene.control.Skin
import javafx.scene.control.skin.PaginationSkin
import javafx.util.Callback
import org.nortador.sharedui.avatarmanager.statedata.DisambiguationItem

class DisambiguationPager: Pagination(0) {

    /**
     * Page nodes are kept and refilled across setItems calls rather than rebuilt.
     */
    private val pages = mutableListOf(
        DisambiguationList()
    )

    init
    {
        pageCount = 0
        pageFactory = Callback { createPage(it) }
        isFocusTraversable = false
        skin = null
    }

    private fun createPage(pageIndex: Int): DisambiguationList
    {
        // The control keeps at least one page, so an index past pages (no pages left) gets a blank page.
        return pages.getOrNull(pageIndex) ?: DisambiguationList()
    }

    fun nextPage()
    {
        // Clamps to the last page, so next on the last page leaves the index where it is.
        currentPageIndex = (currentPageIndex + 1).coerceAtMost(pageCount-1)
    }

    fun prevPage()
    {
        currentPageIndex = (currentPageIndex - 1).coerceAtLeast(0)
    }

    // Hides the built-in pagination controls; paging is driven externally.
    override fun createDefaultSkin(): Skin<*> {
        return super.createDefaultSkin().apply {
            (this as PaginationSkin).children.forEach {
                if(it.styleClass.contains("pagination-control"))
                {
                    it.isVisible = false
                    it.isManaged = false
                }
            }
        }
    }

    fun setItems(items: List<DisambiguationItem>)
    {
        // Number of pages needed, rounded up.
        val newCount = (items.size + DisambiguationList.MAX_ITEM_COUNT - 1) / DisambiguationList.MAX_ITEM_COUNT
        // New pages are appended at the end, but surplus pages are dropped from the front; every
        // page that is left gets refilled below either way.
        if(newCount > pages.size)
        {
            val count = newCount - pages.size
            repeat(count) {
                pages.add(DisambiguationList())
            }
        }
        else if(newCount < pages.size)
        {
            val count = pages.size - newCount
            repeat(count) {
                pages.removeAt(0)
            }
        }
        if(pages.size != pageCount)
        {
            pageCount = pages.size
        }
        // With 9 items and a MAX_ITEM_COUNT of 4, newCount is (9 + 3) / 4 = 3, and the chunks hold
        // 4, 4 and 1 items.
        items.chunked(DisambiguationList.MAX_ITEM_COUNT).forEachIndexed { index, disambiguationItems ->
            pages[index].setItems(disambiguationItems)
        }
        if(items.isNotEmpty()) currentPageIndex = 0
        // Height is sized from the first page's item count, which is the fullest page.
        prefHeight = (pages.firstOrNull()?.itemCount ?: 0) * 91.0
    }
}
