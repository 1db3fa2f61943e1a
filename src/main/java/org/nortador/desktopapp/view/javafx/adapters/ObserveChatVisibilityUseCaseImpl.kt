/*
 * Reports chat visibility by exposing the chat state's isOpen flow unchanged, so visible always
 * means open.
 */
package org.nortador.desktopapp.view.javafx.adapters

import kotlinx.coroutines.flow.StateFlow

import org.nortador.desktopapp.coresdk.chat.ChatState
import org.nortador.sharedui.viewmodels.usecases.ObserveChatVisibility

class ObserveChatVisibilityUseCaseImpl(
    chatState: ChatState,
) : ObserveChatVisibility {
    override val chatIsVisible: StateFlow<Boolean> = chatState.isOpen
}
