/*
 * Declares a single callback, onCloseAnnotationsClicked, for a close-annotations request.
 */
package org.nortador.sharedui.annotations

interface AnnotationsListener {
    fun onCloseAnnotationsClicked()
}
