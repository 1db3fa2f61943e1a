/*
 * Chooses the sound effect player by host OS: Windows gets a WindowsSoundEffectPlayer, and every
 * other OS gets a new DefaultSoundEffectPlayer.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.sound.sound_effect.DefaultSoundEffectPlayer
import org.nortador.desktopapp.sound.sound_effect.SoundEffectPlayer
import org.nortador.desktopapp.sound.sound_effect.WindowsSoundEffectPlayer

internal object SoundEffectPlayerFactory: (Scope, ParametersHolder) -> SoundEffectPlayer {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): SoundEffectPlayer =
        when (HostOS.hostOs) {
            // lazy(DefaultSoundEffectPlayerProvider) does not build the default player until the
            // Windows player first reads the Lazy, and then builds it only once.
            OS.Windows -> WindowsSoundEffectPlayer(lazy(DefaultSoundEffectPlayerProvider))
            else -> DefaultSoundEffectPlayer()
        }
}
