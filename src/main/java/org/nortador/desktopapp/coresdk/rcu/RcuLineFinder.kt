/*
 * Line lookup is a function from AudioFormat to a TargetDataLine or null, and the no-op finder
 * always returns null.
 */
package org.nortador.desktopapp.coresdk.rcu

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.TargetDataLine

typealias RcuLineFinder = (AudioFormat) -> TargetDataLine?

val noOpRcuLineFinder: RcuLineFinder = {
    null
}
