/*
 * Picks a capture line by mixer name, asking each mixer whose name matches the constant, ignoring
 * case, for a TargetDataLine in the given format.
 */
package org.nortador.desktopapp.coresdk.rcu

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.TargetDataLine

object MacRcuLineFinder : RcuLineFinder {

    private const val RCU_SOLO_NAME = "Nortador Mind GO"

    override fun invoke(audioFormat: AudioFormat): TargetDataLine? {

        return AudioSystem.getMixerInfo().filter {
            it.name.equals(RCU_SOLO_NAME, ignoreCase = true)
        }.map {
            // The first match's line is returned, and no match gives null.
            AudioSystem.getMixer(it).getLine(DataLine.Info(TargetDataLine::class.java, audioFormat))
        }.firstOrNull() as TargetDataLine?
    }
}
