package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.flow.StateFlow
import org.nortador.sharedui.utils.BaseViewModel

/**
 * Viewmodel interface for the toolbar ui.
 */
interface ToolbarViewModel : BaseViewModel {
    /**
     * The state flow for the toolbar view state.
     */
    val toolbarState: StateFlow<ToolbarViewState>

    /**
     * Callback for when the show chatbot button is clicked.
     */
    fun openChatBot()

    /**
     * Callback for when the help popup button is clicked.
     */
    fun openHelp()

    /**
     * Callback for when the buzz button is clicked.
     */
    fun buzzRemote()
    fun openTeacherToolkit()

    /**
     * Callback for when a toolbar popup menu item is clicked.
     * @param item - The clicked toolbar menu item.
     */
    fun onToolbarMenuItemClicked(item: ToolbarPopupMenuItem)
}
