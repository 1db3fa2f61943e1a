/*
 * Builds the tutorial screen: the pager fills the stack from the top, and a bottom bar holds the
 * page indicator plus a Finish button shown only on the last page. Listeners on the pager's page
 * count and current index update the indicator, and the indicator's arrows drive the pager back.
 * setViews decides arrow visibility and the button from an index and a count.
 */
package org.nortador.sharedui.fxviews.ftue

import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.layout.HBox
import javafx.scene.layout.StackPane
import org.nortador.sharedui.fxviews.avatar.PagerIndicator
import org.nortador.sharedui.utils.onClick

class FtueTutorialPage(
    onPageChange: (FtuePageId) -> Unit,
    onDoneClicked: () -> Unit
) : StackPane() {

    /**
     * onPageChange passes straight through to the pager; this class never calls it itself.
     */
    private val pager = FtueTutorialPager(onPageChange = onPageChange)

    private val bottomContainer = HBox().apply {
        setAlignment(Pos.CENTER)
        spacing = 24.0
        prefHeight = 40.0
        maxHeight = 40.0
    }
    private val pagerIndicator = PagerIndicator(dotSpacing = 12.0, arrowSpacing = 24.0)
    /**
     * Created once, then moved in and out of bottomContainer rather than rebuilt.
     */
    private val finishButton = RoundedOutlineFTUEButton("Finish")

    init {
        setAlignment(pager, Pos.TOP_CENTER)
        setAlignment(bottomContainer, Pos.BOTTOM_CENTER)
        setMargin(bottomContainer, Insets(0.0, 20.0, 32.0, 20.0))

        bottomContainer.children.add(pagerIndicator)

        // Bound once here, although setViews adds the button to the layout only later.
        finishButton.onClick(onDoneClicked)
        children.addAll(pager, bottomContainer)
        mediatePagerAndIndicator()
    }

    private fun mediatePagerAndIndicator() {

        // Syncs the indicator with the pager's starting state before any listener exists.
        pagerIndicator.changePageCountAndSelection(pageCount = pager.pageCount, selectionIdx = 0)
        pagerIndicator.changeSelection(selectionIdx = pager.currentPageIndex)
        setViews(currentIdx = pager.currentPageIndex, pageCount = pager.pageCount)

        // when list of pages and their size changes
        pager.pageCountProperty().addListener { _, _, pageCount ->
            pagerIndicator.changePageCountAndSelection(pageCount = pageCount.toInt(), selectionIdx = pager.currentPageIndex)
            setViews(currentIdx = pager.currentPageIndex, pageCount = pageCount.toInt())
        }

        // when page changes
        pager.currentPageIndexProperty().addListener { _, _, newIdx ->
            pagerIndicator.changePageCountAndSelection(pageCount = pager.pageCount, selectionIdx = newIdx.toInt())
            setViews(currentIdx = newIdx.toInt(), pageCount = pager.pageCount)
        }

        pagerIndicator.prevClicked = { pager.prevPage() }
        pagerIndicator.nextClicked = { pager.nextPage() }
    }

    private fun setViews(currentIdx: Int, pageCount: Int) {
        pagerIndicator.showHideLeftArrow(isVisible = currentIdx > 0)
        pagerIndicator.showHideRightArrow(isVisible = currentIdx < pageCount - 1)

        // With 8 pages, index 7 shows the button and hides the right arrow, and index 0 hides the
        // left arrow. The contains checks stop the button from being added twice or removed when
        // it is absent.
        if (currentIdx == pageCount - 1 && !bottomContainer.children.contains(finishButton)) {
            bottomContainer.children.add(finishButton)
        } else if (currentIdx < pageCount - 1 && bottomContainer.children.contains(finishButton)) {
            bottomContainer.children.remove(finishButton)
        }
    }
}
