/*
 * Koin definition that builds a new ChatStateFlow with no dependencies.
 */
package org.nortador.desktopapp

import org.koin.core.definition.Definition
import org.nortador.desktopapp.coresdk.chat.ChatStateFlow

internal val ChatStateFlowDefinition: Definition<ChatStateFlow> = {
    ChatStateFlow()
}
