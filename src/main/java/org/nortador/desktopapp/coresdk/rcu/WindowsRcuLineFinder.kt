/*
 * Returns a capture line from the mixer whose name equals the constant, ignoring case, requesting
 * a TargetDataLine in the given format, or null without a match.
 */
package org.nortador.desktopapp.coresdk.rcu

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.TargetDataLine

object WindowsRcuLineFinder : RcuLineFinder {

    /**
     * The whole name is compared, not a substring, so only letter case may differ.
     */
    private const val RCU_SOLO_NAME = "Microphone (Nortador Mind GO)"

    override fun invoke(audioFormat: AudioFormat): TargetDataLine? {

        return AudioSystem.getMixerInfo().filter {
            it.name.equals(RCU_SOLO_NAME, ignoreCase = true)
        }.map {
            val info = DataLine.Info(TargetDataLine::class.java, audioFormat)

            // getLine throws, rather than returning null, if this mixer cannot supply such a line.
            AudioSystem.getMixer(it).getLine(info)
        }.firstOrNull() as TargetDataLine?
    }
}
