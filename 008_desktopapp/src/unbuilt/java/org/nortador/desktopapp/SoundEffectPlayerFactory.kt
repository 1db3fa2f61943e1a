/*
 * Picks the sound effect player for the host OS: on Windows, a WindowsSoundEffectPlayer wrapping a
 * default player; on every other OS, a DefaultSoundEffectPlayer directly.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.sound.sound_effect.DefaultSoundEffectPlayer
import org.nortador.desktopapp.sound.sound_effect.SoundEffectPlayer
import org.nortador.desktopapp.sound.sound_effect.WindowsSoundEffectPlayer

/**
 * Provides [SoundEffectPlayer] instance
 */
object SoundEffectPlayerFactory : (Scope, ParametersHolder) -> SoundEffectPlayer {
    override fun invoke(scope: Scope, parameters: ParametersHolder): SoundEffectPlayer = when(HostOS.hostOs) {
        // The delegate is lazy, so the default player is only constructed when the Windows player
        // first reads it.
        OS.Windows -> WindowsSoundEffectPlayer(delegate = lazy {
            DefaultSoundEffectPlayer()
        })
        else -> DefaultSoundEffectPlayer()
    }
}
