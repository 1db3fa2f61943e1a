/*
 * Assembles a ChatViewKcefImpl from the host OS value, five collaborators resolved from a Koin
 * scope and a lazy handle to CurrentScreenState. Stage config, web-view bridge, listener, chat
 * state and state updater are fetched at once by class alone, while the screen state is looked up
 * only when first read.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.chat.ChatState
import org.nortador.desktopapp.coresdk.chat.ChatStateUpdater
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.view.chat.ChatWebViewBridge
import org.nortador.desktopapp.view.chat.ChatWebViewListener
import org.nortador.desktopapp.view.chat.impl.kcef.ChatViewKcefImpl
import org.nortador.sharedui.viewmodels.usecases.CurrentScreenState

internal object ChatViewKcefImplFactory :
    (Scope, ParametersHolder) -> ChatViewKcefImpl {
    /**
     * Arguments run left to right, so the eager lookups happen in constructor order and a missing
     * definition aborts construction. SYNCHRONIZED mode resolves the screen state once under a
     * lock even if several threads read it first at the same time.
     */
    override fun invoke(
        scope: Scope,
        parametersHolder: ParametersHolder
    ): ChatViewKcefImpl = ChatViewKcefImpl(
        HostOS.hostOs,
        scope.get(
            clazz = StageConfig::class,
            qualifier = null,
            parameters = null
        ),
        scope.get(
            clazz = ChatWebViewBridge::class,
            qualifier = null,
            parameters = null
        ),
        scope.get(
            clazz = ChatWebViewListener::class,
            qualifier = null,
            parameters = null
        ),
        scope.get(
            clazz = ChatState::class,
            qualifier = null,
            parameters = null
        ),
        scope.get(
            clazz = ChatStateUpdater::class,
            qualifier = null,
            parameters = null
        ),
        // Resolved lazily on first use
        scope.inject<CurrentScreenState>(mode = LazyThreadSafetyMode.SYNCHRONIZED)
    )
}
