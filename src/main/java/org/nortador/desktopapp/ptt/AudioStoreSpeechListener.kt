/*
 * Collects audio chunks into one growing array. onUnPressed and onCancelled write a non-empty
 * array to a raw file under basePath and then reset it, while onError drops the array.
 */
package org.nortador.desktopapp.ptt

import java.io.File
import java.io.FileOutputStream
import java.time.Instant

class AudioStoreSpeechListener(private val basePath: String) : SpeechListener {

    private var audio = ByteArray(0)

    override fun onAudioReceived(content: ByteArray) {
        audio += content
    }

    override fun onCancelled() {
        if (audio.isNotEmpty()) {
            saveAudioToLocalFile()
            audio = ByteArray(0)
        }
    }

    override fun onError() {
        audio = ByteArray(0)
    }

    override fun onUnPressed() {
        if (audio.isNotEmpty()) {
            saveAudioToLocalFile()
            audio = ByteArray(0)
        }
    }

    private fun saveAudioToLocalFile() {
        // Write failures are swallowed, and the caller still clears the buffer, so that audio is
        // lost.
        runCatching {
            File(basePath).mkdirs()
            val target = FileOutputStream(File(basePath, "${Instant.now().epochSecond}.raw"))
            target.write(audio)
            target.close()
        }
    }

}
