/*
 * Builds a tutorial screen where a pager fills the top and a bottom bar holds a page indicator
 * with arrows and, on the final page only, a finish button. The indicator stays in step with the
 * pager by listening to the pager's page count and current index properties, and the indicator's
 * arrows call back into the pager to move pages. The initial sync and both listeners route through
 * setViews, which decides arrow visibility and whether the finish button is present.
 */
package org.nortador.sharedui.fxviews.ftue

import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.layout.HBox
import javafx.scene.layout.StackPane
import org.nortador.sharedui.fxviews.avatar.PagerIndicator
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.utils.onClick

/**
 * The FTUE Tutorial Page containing all the content and behaviors.
 *
 * The main container is a StackPane, the pager is added first followed by
 * the bottom container.
 */

class FtueTutorialPage(
    onPageChange: (FtuePageId) -> Unit,
    onDoneClicked: () -> Unit
) : StackPane() {

    private val pager = FtueTutorialPager(onPageChange)

    private val bottomContainer = HBox()
    private val pagerIndicator = PagerIndicator(radius = 12.0, spacing = 24.0)

    // FTUE Main Button
    private val finishButton = RoundedOutlineFTUEButton(Strings.FTUE_FINISH_BUTTON)

    init {

        StackPane.setAlignment(pager, Pos.TOP_CENTER)
        StackPane.setAlignment(bottomContainer, Pos.BOTTOM_CENTER)
        StackPane.setMargin(bottomContainer, Insets(0.0, 20.0, 32.0, 20.0))

        bottomContainer.apply {
            prefHeight = 40.0
            maxHeight = 40.0
            spacing = 24.0
            alignment = Pos.CENTER
            children.add(pagerIndicator)
        }

        // The finish button gets its handler once here, even though setViews adds it to the bar
        // only later.
        onClick(finishButton) {
            onDoneClicked()
        }

        children.addAll(pager, bottomContainer)

        // Do mediation for pagerIndicator and pager
        mediatePagerAndIndicator()
    }

    private fun mediatePagerAndIndicator() {
        // This sync runs before the listeners exist because the listeners fire only on later
        // changes.
        pagerIndicator.changePageCountAndSelection(pager.pageCount, 0)
        pagerIndicator.changeSelection(pager.currentPageIndex)
        setViews(pager.currentPageIndex, pager.pageCount)

        pager.pageCountProperty().addListener { _, _, newValue ->
            pagerIndicator.apply {
                changePageCountAndSelection(newValue.toInt(), pager.currentPageIndex)
            }

            setViews(pager.currentPageIndex, newValue.toInt())
        }

        pager.currentPageIndexProperty().addListener { _, _, newValue ->
            pagerIndicator.apply {
                changePageCountAndSelection(pager.pageCount, newValue.toInt())
            }
            setViews(newValue.toInt(), pager.pageCount)
        }

        pagerIndicator.apply {
            setPrevClicked {
                pager.prevPage()
            }
            setNextClicked {
                pager.nextPage()
            }
        }
    }

    private fun setViews(currentIdx: Int, pageCount: Int) {
        pagerIndicator.apply {
            showHideLeftArrow(currentIdx > 0)
            // With 3 pages, index 0 hides the left arrow and index 2 hides the right one.
            showHideRightArrow(currentIdx < pageCount - 1)
        }

        // show and hide the finish button properly
        if (currentIdx == pageCount - 1 && !bottomContainer.children.contains(finishButton)) {
            // The contains checks stop the button from being added twice or removed when absent,
            // because either listener may call this for a state that is already shown.
            bottomContainer.children.add(finishButton)
        } else if (currentIdx < pageCount - 1 && bottomContainer.children.contains(finishButton)) {
            bottomContainer.children.remove(finishButton)
        }
    }
}
