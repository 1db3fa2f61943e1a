/*
 * Picks the listener keyed by remote config's enableAudioStoring; null config means false, and an
 * absent key throws.
 */
package org.nortador.desktopapp.ptt

import org.nortador.desktopapp.config.remote.RemoteConfig

class SpeechListenerLocator(
    private val options: Map<Boolean, SpeechListener>,
    private val remoteConfig: RemoteConfig
) {

    fun get(): SpeechListener = options[(remoteConfig.get()?.enableAudioStoring == true)]!!
}
