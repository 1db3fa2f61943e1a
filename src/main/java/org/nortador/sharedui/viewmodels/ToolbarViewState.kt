package org.nortador.sharedui.viewmodels

import org.nortador.sharedui.utils.ButtonId

data class ToolbarViewState(
    val menuItems: List<ToolbarPopupMenuItem>,
    val isLoggedIn: Boolean,
    val isUserSubscriptionValid: Boolean,
)

/** An entry of the profile menu; a [disabled] entry is shown but does nothing. */
data class ToolbarPopupMenuItem(
    val id: ButtonId,
    val title: String,
    val disabled: Boolean = false,
    val onClick: () -> Unit,
)
