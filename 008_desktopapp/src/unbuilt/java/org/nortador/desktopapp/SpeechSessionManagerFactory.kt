/*
 * Koin definition that builds a SpeechSessionManager from scope entries: key events, the
 * speech-to-text language tag, microphone permission state and dongle connection state. It also
 * picks an audio stream adapter based on the host OS.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.rcu.KeyEventProcessor
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.ptt.DefaultAudioStreamAdapter
import org.nortador.desktopapp.ptt.SpeechSessionManager
import org.nortador.desktopapp.ptt.WASAPIAudioStreamAdapter
import org.nortador.desktopapp.state.DongleState
import org.nortador.sharedui.viewmodels.usecases.ObserveMicrophonePermissionsStateUseCase

private object SpeechSessionManagerFactory : (Scope, ParametersHolder) -> SpeechSessionManager {

    /**
     * clientCore receives a provider, so the ClientCore lookup and its cast run only when the
     * manager invokes it. The language tag must be a String registered under the name
     * language_tag.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): SpeechSessionManager = org.nortador.desktopapp.ptt.SpeechSessionManager(
        clientCore = PrimaryClientCoreProvider(scope),
        keyEventFlow = scope.get<KeyEventProcessor>().keyEventPropagator,
        sttLanguageTag = scope.get<String>(named("language_tag")),
        audioStreamAdapter = when (HostOS.hostOs) {
            // Windows hosts get a new WASAPI adapter per manager, and all other hosts share the
            // DefaultAudioStreamAdapter instance.
            OS.Windows -> WASAPIAudioStreamAdapter()
            else -> DefaultAudioStreamAdapter
        },
        useMicWhileDebug = scope.get<ObserveMicrophonePermissionsStateUseCase>().hasRecordPermissions,
        isDongleConnected = scope.get<DongleState>().isConnected
    )
}
