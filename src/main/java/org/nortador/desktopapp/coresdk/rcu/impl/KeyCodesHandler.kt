package org.nortador.desktopapp.coresdk.rcu.impl

import org.nortador.desktopapp.coresdk.agent.DesktopAppAgent
import org.nortador.desktopapp.coresdk.rcu.KeyCode

/**
 * The key codes one agent handles, read from it when the cache was built.
 */
internal data class KeyCodesHandler(
    val shortPressKeyCodes: Set<KeyCode>,
    val longPressKeyCodes: Set<KeyCode>,
    val agent: DesktopAppAgent,
)
