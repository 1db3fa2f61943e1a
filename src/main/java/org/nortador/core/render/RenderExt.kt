package org.nortador.core.render

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.mapNotNull
import org.nortador.agent.model.Message

/**
 * Maps each [Message] to its [Render], dropping messages that have none.
 */
internal fun Flow<Message>.toRenderStream(renderCallbackBuilder: RenderCallbackBuilder): Flow<Render> =
    mapNotNull { toRender(it, renderCallbackBuilder) }
