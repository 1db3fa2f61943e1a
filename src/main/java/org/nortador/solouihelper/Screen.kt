package org.nortador.solouihelper

import com.sun.jna.Structure

/** A display as the native screen capture library describes it; getScreen fills it in place. */
@Structure.FieldOrder("width", "height", "frameX", "frameY", "frameW", "frameH")
class Screen : Structure() {
    @JvmField var width: Double = 0.0
    @JvmField var height: Double = 0.0
    @JvmField var frameX: Double = 0.0
    @JvmField var frameY: Double = 0.0
    @JvmField var frameW: Double = 0.0
    @JvmField var frameH: Double = 0.0
}
