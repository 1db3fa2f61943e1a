/*
 * Koin definition that builds a ChatViewKcefImpl from the host OS, stage config, web-view bridge
 * and listener, and chat state and its updater. Every dependency except the host OS is resolved
 * from the scope.
 */
package org.nortador.desktopapp

import kotlin.LazyThreadSafetyMode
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

/**
 * HostOS.hostOs is read directly rather than resolved. CurrentScreenState is wrapped in a
 * synchronized lazy, so it is looked up once, on first access, even when threads race. This lets
 * the view be created before that dependency is resolvable.
 */
internal val ChatViewKcefImplDefinition = {
    s: Scope, _: ParametersHolder ->
    ChatViewKcefImpl(
        HostOS.hostOs,
        s.get<StageConfig>(),
        s.get<ChatWebViewBridge>(),
        s.get<ChatWebViewListener>(),
        s.get<ChatState>(),
        s.get<ChatStateUpdater>(),
        lazy(LazyThreadSafetyMode.SYNCHRONIZED) { s.get<CurrentScreenState>() },
    )
}
