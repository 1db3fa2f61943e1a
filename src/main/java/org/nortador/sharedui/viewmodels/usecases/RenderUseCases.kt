package org.nortador.sharedui.viewmodels.usecases

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import org.nortador.core.render.Render
import org.nortador.core.render.RenderConfirmation

interface ObserveCoreRenderRequestsUseCase {
    val coreRenderRequests: Flow<Render>
}

/**
 * Hands confirmations that need an answer from the user on to whoever shows them.
 */
class DefaultRenderConfirmationUseCase {
    private val confirmations = MutableSharedFlow<RenderConfirmation>()
    val renderConfirmationFlow: SharedFlow<RenderConfirmation> = confirmations.asSharedFlow()

    suspend fun push(render: RenderConfirmation) = confirmations.emit(render)
}
