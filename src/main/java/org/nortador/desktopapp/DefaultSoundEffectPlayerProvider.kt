/*
 * A no-argument function object that builds a new DefaultSoundEffectPlayer on each call, so it can
 * be passed to lazy.
 */
package org.nortador.desktopapp

import org.nortador.desktopapp.sound.sound_effect.DefaultSoundEffectPlayer

internal object DefaultSoundEffectPlayerProvider: () -> DefaultSoundEffectPlayer {
    override fun invoke(): DefaultSoundEffectPlayer = DefaultSoundEffectPlayer()
}
