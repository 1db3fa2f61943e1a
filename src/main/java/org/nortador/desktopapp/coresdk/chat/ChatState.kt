package org.nortador.desktopapp.coresdk.chat

import kotlinx.coroutines.flow.StateFlow

interface ChatState {
    val isOpen: StateFlow<Boolean>
}
