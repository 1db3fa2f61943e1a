/*
 * Supplies the tutorial pages as a Pagination control: the page factory hands out a fixed list of
 * eight image pages and reports each served page's id to the caller. The default skin is built as
 * usual but its navigation controls are hidden, so paging goes through nextPage and prevPage
 * instead.
 */
package org.nortador.sharedui.fxviews.ftue

import javafx.scene.Node
import javafx.scene.control.Pagination
import javafx.scene.control.Skin
import javafx.scene.control.skin.PaginationSkin
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.util.Callback
import org.nortador.sharedui.res.ImageResources

class FtueTutorialPager(private val onPageChange: (FtuePageId) -> Unit) :
    Pagination() {
    private val pages = listOf(
        FtueTutorial(FtuePageId.FTUE_START_PAGE, ImageResources.ftue1),
        FtueTutorial(FtuePageId.FTUE_MENU_PAGE, ImageResources.ftue2),
        FtueTutorial(FtuePageId.FTUE_FIND_REMOTE_PAGE, ImageResources.ftue3),
        FtueTutorial(FtuePageId.FTUE_CHAT_PAGE, ImageResources.ftue4),
        FtueTutorial(FtuePageId.FTUE_AIR_MOUSE_PAGE, ImageResources.ftue5),
        FtueTutorial(FtuePageId.FTUE_TALK_PAGE, ImageResources.ftue6),
        FtueTutorial(FtuePageId.FTUE_PERSONALIZATION_PAGE, ImageResources.ftue7),
        FtueTutorial(FtuePageId.FTUE_PRIVACY_PAGE, ImageResources.ftue8),
    )

    init {
        pageCount = pages.size
        pageFactory = Callback { createPage(it) }
        isFocusTraversable = true

        prefWidth = 360.0
        prefHeight = 612.0
        maxHeight = 612.0

        skin = null
    }

    private fun createPage(pageIndex: Int): Node {
        val page = pages[pageIndex]
        // Fires on every factory call, so the callback may see the same id more than once.
        onPageChange(page.pageId)
        return page
    }

    fun nextPage() {
        // Clamped at the last page: from index 7 of 8, index 8 is coerced back to 7.
        currentPageIndex = (currentPageIndex + 1).coerceAtMost(pageCount - 1)
    }

    fun prevPage() {
        currentPageIndex = (currentPageIndex - 1).coerceAtLeast(0)
    }

    override fun createDefaultSkin(): Skin<*> {
        val skin = super.createDefaultSkin() as PaginationSkin
        // The skin contains the arrows and page indicators; hide them
        skin.children.forEach {
            // Made unmanaged as well as invisible so the hidden controls take no layout space.
            if (it.styleClass.contains("pagination-control")) {
                it.isVisible = false
                it.isManaged = false
            }
        }
        return skin
    }

    private class FtueTutorial(override val pageId: FtuePageId, url: String) : ImageView(), FtuePage {
        private val pageImage = Image(url, 360.0, 612.0, true, true)

        init {
            image = pageImage
            // The Image is already scaled to fit 360 by 612 with its ratio kept, for example
            // 720x1224 becomes 360x612, so the fit size matches the loaded size.
            fitHeight = pageImage.height
            fitWidth = pageImage.width
            isPreserveRatio = true
            isCache = true
        }
    }
}
