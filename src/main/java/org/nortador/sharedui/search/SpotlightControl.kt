package org.nortador.sharedui.search

/**
 * What the capture processor may do with the spotlight overlay once a capture is over.
 */
interface SpotlightControl {
    fun clear()

    fun close()
}
