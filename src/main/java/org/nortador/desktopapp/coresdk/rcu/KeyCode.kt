package org.nortador.desktopapp.coresdk.rcu

import kotlinx.serialization.Serializable

/**
 * Buttons of the remote control and the keyboard keys that stand in for them.
 */
@Serializable
enum class KeyCode {
    UP, DOWN, LEFT, RIGHT, SELECT, ENTER, BACK, ESCAPE, SPACE,
    MIC, CHAT, OVERLAY, AIRMOUSE, MISSION_CONTROL,
    VOL_PLUS, VOL_MINUS, MUTE_SPEAKER,
    THUMBS_UP, THUMBS_DOWN,
    SHORTCUT_1, SHORTCUT_2, SHORTCUT_3, SHORTCUT_4,
    IGNORED, UNDEFINED,
}
