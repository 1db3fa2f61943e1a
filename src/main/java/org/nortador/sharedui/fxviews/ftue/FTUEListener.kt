package org.nortador.sharedui.fxviews.ftue

/**
 * What the user does in the first-time tutorial.
 */
interface FTUEListener {
    fun pageChange(pageId: FtuePageId)
    fun backButtonClicked()
    fun doneNotShowAgain(finished: Boolean)
    fun doneRemindMeLater()
    fun enableFtueClicked()
}

/** A page of the tutorial pager. */
interface FtuePage {
    val pageId: FtuePageId
}
