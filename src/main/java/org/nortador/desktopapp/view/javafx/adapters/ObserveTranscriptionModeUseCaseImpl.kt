/*
 * Keeps two independent in-memory on/off flags, one for notes transcription and one for input
 * transcription, as StateFlows that start false and change only through the suspend toggle and set
 * methods. Callers either collect the read-only flows or call the Boolean queries, which read the
 * current values. The input query also checks remote config and reports false unless the
 * input-transcription flag is enabled there.
 */
package org.nortador.desktopapp.view.javafx.adapters

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.updateAndGet
import org.nortador.desktopapp.config.remote.RemoteConfig
import org.nortador.sharedui.viewmodels.usecases.ObserveTranscriptionModeUseCase

class ObserveTranscriptionModeUseCaseImpl(
    private val remoteConfig: RemoteConfig,
) : ObserveTranscriptionModeUseCase {

    private val _notesTranscriptionModeState = MutableStateFlow(false)
    override val isInNotesTranscriptionModeState = _notesTranscriptionModeState.asStateFlow()

    private val _inputTranscriptionModeState = MutableStateFlow(false)
    override val isInInputTranscriptionModeState = _inputTranscriptionModeState.asStateFlow()

    override fun isInTranscriptionMode(): Boolean {
        return isInNotesTranscriptionModeState.value || isInInputTranscriptionModeState.value
    }

    override fun isInNotesTranscriptionMode(): Boolean {
        return isInNotesTranscriptionModeState.value
    }

    override fun isInInputTranscriptionMode(): Boolean {
        // A missing remote config counts as the feature being off, so this returns false even when
        // the stored input flag is true.
        val remoteFlags = remoteConfig.get() ?: return false
        return if (remoteFlags.enableInputTranscriptionMode) {
            isInInputTranscriptionModeState.value
        } else {
            false
        }
    }

    override suspend fun toggleNotesTranscriptionMode(): Boolean {
        // updateAndGet changes the value atomically and returns the new value, so a false flag
        // becomes true and true is returned.
        return _notesTranscriptionModeState.updateAndGet { !it }
    }

    override suspend fun setNotesTranscriptionMode(enabled: Boolean): Boolean {
        return _notesTranscriptionModeState.updateAndGet { enabled }
    }

    override suspend fun toggleInputTranscriptionMode(): Boolean {
        return _inputTranscriptionModeState.updateAndGet { !it }
    }

    override suspend fun setInputTranscriptionMode(enabled: Boolean): Boolean {
        return _inputTranscriptionModeState.updateAndGet { enabled }
    }
}
