/*
 * Creates a VolumeAgent for Koin from an AudioStreamController and a SoundEffectPlayer resolved in
 * the scope, plus the host OS value; the call parameters are unused.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.agent.impl.VolumeAgent
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.sound.AudioStreamController
import org.nortador.desktopapp.sound.sound_effect.SoundEffectPlayer

internal object VolumeAgentFactory : Function2<Scope, ParametersHolder, VolumeAgent> {
    override fun invoke(scope: Scope, params: ParametersHolder): VolumeAgent {
        // HostOS.hostOs is read directly instead of being resolved from the scope, so this factory
        // cannot swap it through the container; both scoped lookups use no qualifier or
        // parameters.
        return VolumeAgent(
            scope.get(
                clazz = AudioStreamController::class,
                qualifier = null,
                parameters = null
            ),
            scope.get(
                clazz = SoundEffectPlayer::class,
                qualifier = null,
                parameters = null
            ),
            HostOS.hostOs
        )
    }
}
