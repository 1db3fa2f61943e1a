/*
 * SpeechListener that ignores every callback and keeps no state.
 */
package org.nortador.desktopapp.ptt

class NoOpSpeechListener : SpeechListener {

    override fun onAudioReceived(content: ByteArray) = Unit

    override fun onCancelled() = Unit

    override fun onError() = Unit

    override fun onUnPressed() = Unit
}
