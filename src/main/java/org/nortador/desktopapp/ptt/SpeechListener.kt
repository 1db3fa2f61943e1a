/*
 * Receives audio chunks and the end of a session: release, cancellation or error.
 */
package org.nortador.desktopapp.ptt

interface SpeechListener {

    fun onAudioReceived(content: ByteArray)

    fun onUnPressed()
    fun onCancelled()
    fun onError()
}
