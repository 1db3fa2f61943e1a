/*
 * Exposes whether the chat is visible as a StateFlow of Boolean.
 */
package org.nortador.sharedui.viewmodels.usecases

import kotlinx.coroutines.flow.StateFlow

interface ObserveChatVisibility {
    val chatIsVisible: StateFlow<Boolean>
}
