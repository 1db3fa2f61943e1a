/*
 * Builds a SpeechSessionManager for Koin from dependencies resolved out of the given scope,
 * choosing the audio capture adapter by host operating system. The session scope is resolved
 * lazily through a lambda, while the other values are resolved once per call.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.rcu.KeyEventProcessor
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.ptt.AudioStreamAdapter
import org.nortador.desktopapp.ptt.DefaultAudioStreamAdapter
import org.nortador.desktopapp.ptt.SpeechSessionManager
import org.nortador.desktopapp.ptt.WASAPIAudioStreamAdapter
import org.nortador.desktopapp.state.DongleState
import org.nortador.sharedui.viewmodels.usecases.ObserveMicrophonePermissionsStateUseCase

internal object SpeechSessionManagerFactory : Function2<Scope, ParametersHolder, SpeechSessionManager> {
    /**
     * The params argument is ignored, so only the scope supplies dependencies.
     */
    override operator fun invoke(_scope: Scope, _params: ParametersHolder): SpeechSessionManager = SpeechSessionManager(
    sessionScopeProvider = { _scope.get() },
    keyEventPropagator = _scope.get<KeyEventProcessor>().keyEventPropagator,
    // Windows captures audio through WASAPI; other systems use the default adapter
    adapter = when(HostOS.hostOs) {
      // A new WASAPI adapter is created for each manager, whereas the default adapter is one
      // shared instance.
      OS.Windows -> WASAPIAudioStreamAdapter()
      else -> DefaultAudioStreamAdapter
    },
    recordingPermitted = _scope.get<ObserveMicrophonePermissionsStateUseCase>().hasRecordPermissions,
    dongleConnected = _scope.get<DongleState>().isConnected
  )
}
