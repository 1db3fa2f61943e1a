/*
 * Assembles a VolumeAgent from an AudioStreamController and a SoundEffectPlayer resolved in the
 * Koin scope, together with the host operating system taken from HostOS.hostOs.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.agent.impl.VolumeAgent
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.sound.AudioStreamController
import org.nortador.desktopapp.sound.sound_effect.SoundEffectPlayer

object VolumeAgentDefinition : (Scope, ParametersHolder) -> VolumeAgent {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): VolumeAgent =
        VolumeAgent(
            audioStreamController = scope.get<AudioStreamController>(),
            soundEffectPlayer = scope.get<SoundEffectPlayer>(),
            hostOS = HostOS.hostOs
        )
}
