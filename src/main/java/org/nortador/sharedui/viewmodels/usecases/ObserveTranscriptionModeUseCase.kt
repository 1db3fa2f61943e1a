/*
 * Declares reading and changing of two transcription modes, notes and input, each with an
 * observable StateFlow, a plain query and suspend setters.
 */
package org.nortador.sharedui.viewmodels.usecases

import kotlinx.coroutines.flow.StateFlow

interface ObserveTranscriptionModeUseCase {

    val isInNotesTranscriptionModeState: StateFlow<Boolean>

    val isInInputTranscriptionModeState: StateFlow<Boolean>

    fun isInTranscriptionMode(): Boolean

    fun isInNotesTranscriptionMode(): Boolean

    fun isInInputTranscriptionMode(): Boolean

    /**
     * Suspends, so callers must run it inside a coroutine.
     */
    suspend fun toggleNotesTranscriptionMode(): Boolean

    suspend fun setNotesTranscriptionMode(enabled: Boolean): Boolean

    suspend fun toggleInputTranscriptionMode(): Boolean

    suspend fun setInputTranscriptionMode(enabled: Boolean): Boolean
}
