/*
 * Declares the callbacks an implementer receives for toolbar button clicks, a chosen popup menu
 * item, and Escape presses on the toolbar and on its popup menu.
 */
package org.nortador.sharedui.fxviews.widget

import org.nortador.sharedui.viewmodels.ToolbarPopupMenuItem

interface ToolbarListener {
    fun onChatButtonClick()
    fun onHelpButtonClick()
    fun onExploreButtonClick()
    fun onRemoteBuzzButtonClick()
    fun onTeacherToolkitClicked()
    fun onProfileClicked()
    fun onToolbarMenuItemClicked(item: ToolbarPopupMenuItem)
    fun onToolbarEscapeClick()
    fun onToolbarPopupMenuEscapeClick()
}
