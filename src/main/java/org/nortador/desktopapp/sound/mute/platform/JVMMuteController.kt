/*
 * Mutes or unmutes speaker output through Java Sound port controls, holding no state between
 * calls. Each call rescans every mixer and opens its speaker port. It closes and drops ports that
 * lack a boolean mute control, then sets the mute flag on the rest and closes them.
 */
package org.nortador.desktopapp.sound.mute.platform

import javax.sound.sampled.AudioSystem
import javax.sound.sampled.BooleanControl
import javax.sound.sampled.Port

import org.nortador.desktopapp.sound.MuteAction
import org.nortador.native_audio_controller.NativeMuteController

class JVMMuteController : NativeMuteController {
    override fun initialize() = true

    override fun unInitialize() {}

    override fun mute() {
        this
            .getMuteControl()
            .applyAction(MuteAction.Mute)
    }

    override fun unmute() {
        this
            .getMuteControl()
            .applyAction(MuteAction.UnMute)
    }

    /**
     * Returned ports are still open: applyAction closes each one after writing its value, so any
     * other caller must close them too. An empty list means no speaker port with a mute control
     * was found.
     */
    private fun getMuteControl(): List<Port> {
        return AudioSystem
            .getMixerInfo()
            .map { AudioSystem.getMixer(it) }
            .filter { it.isLineSupported(Port.Info.SPEAKER) }
            .map { it.getLine(Port.Info.SPEAKER) as Port }
            .onEach { port -> port.open() }
            .filter { port -> port.isControlSupported(BooleanControl.Type.MUTE).also { if (!it) port.close() } }
    }

    private fun List<Port>.applyAction(muteAction: MuteAction) = this
        .onEach { port ->
            val muteControl = port.getControl(BooleanControl.Type.MUTE) as BooleanControl
            val value = when (muteAction) {
                MuteAction.Mute -> true
                MuteAction.UnMute -> false
            }
            muteControl.value = value
            port.close()
        }
}
