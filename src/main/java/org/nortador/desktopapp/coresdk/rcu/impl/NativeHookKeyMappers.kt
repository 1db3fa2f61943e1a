package org.nortador.desktopapp.coresdk.rcu.impl

import com.github.kwhat.jnativehook.keyboard.NativeKeyEvent
import org.nortador.agent.KeyEventAction
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.desktopapp.coresdk.rcu.KeyStrokeToKeyCodeMapper

/**
 * Keys that every dongle's standard keyboard interface sends, seen through the keyboard hook.
 */
private val standardKeys = mapOf(
    NativeKeyEvent.VC_UP to KeyCode.UP,
    NativeKeyEvent.VC_DOWN to KeyCode.DOWN,
    NativeKeyEvent.VC_LEFT to KeyCode.LEFT,
    NativeKeyEvent.VC_RIGHT to KeyCode.RIGHT,
    NativeKeyEvent.VC_VOLUME_UP to KeyCode.VOL_PLUS,
    NativeKeyEvent.VC_VOLUME_DOWN to KeyCode.VOL_MINUS,
    NativeKeyEvent.VC_VOLUME_MUTE to KeyCode.MUTE_SPEAKER,
)

private fun Map<Int, KeyCode>.toKeyEvent(keyStroke: Int, keyAction: KeyEventAction) =
    KeyEvent(keyAction, this[keyStroke] ?: KeyCode.UNDEFINED)

/**
 * Solo: the remote's buttons come as vendor HID reports; through the hook only navigation and
 * volume arrive, OK as Enter and back as Escape.
 */
class SoloNativeHookKeyMapper : KeyStrokeToKeyCodeMapper {
    private val keys = standardKeys + mapOf(
        NativeKeyEvent.VC_ENTER to KeyCode.SELECT,
        NativeKeyEvent.VC_ESCAPE to KeyCode.BACK,
    )

    override fun map(keyStroke: Int, keyAction: KeyEventAction): KeyEvent = keys.toKeyEvent(keyStroke, keyAction)
}

/**
 * Nemo: the whole remote is a keyboard; Enter, Space and Escape keep their own codes, backspace
 * is back and the microphone button is F5.
 */
class NemoNativeHookKeyMapper : KeyStrokeToKeyCodeMapper {
    private val keys = standardKeys + mapOf(
        NativeKeyEvent.VC_ENTER to KeyCode.ENTER,
        NativeKeyEvent.VC_SPACE to KeyCode.SPACE,
        NativeKeyEvent.VC_ESCAPE to KeyCode.ESCAPE,
        NativeKeyEvent.VC_BACKSPACE to KeyCode.BACK,
        NativeKeyEvent.VC_F5 to KeyCode.MIC,
    )

    override fun map(keyStroke: Int, keyAction: KeyEventAction): KeyEvent = keys.toKeyEvent(keyStroke, keyAction)
}
