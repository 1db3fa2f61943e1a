/*
 * Serializable snapshot of browser focus and open tabs, with a way to get copies of the tabs
 * without interaction or API state.
 */
package org.nortador.desktopapp.coresdk.agent

import kotlinx.serialization.Serializable

@Serializable
data class BrowserInternalContext(
    val focus: Boolean,
    val inputFocused: Boolean? = false,
    val tabs: List<BrowserTab>,
) {
    fun cloudTabs(): List<BrowserTab> {
        return tabs.map {
            // Each tab is copied, so the tabs held here keep their interactionState and
            // apiContext.
            it.copy(interactionState = null, apiContext = null)
        }
    }
}
