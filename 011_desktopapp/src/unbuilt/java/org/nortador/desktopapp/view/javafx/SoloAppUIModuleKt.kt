/*
 * Koin module that registers the desktop UI definitions. Factory entries give a new instance on
 * each lookup, and single entries give one shared instance.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.module.Module
import org.koin.dsl.module

val soloAppUiModule: Module = module {
    // Each injection gets its own coroutine scope, so cancelling one leaves the others running.
    factory(definition = CoroutineScopeFactory)
    factory(definition = ObserveUserTranscriptionUseCaseFactory)
    factory(definition = InitializeChatBotUseCaseFactory)
    factory(definition = SetChatBotAlwaysOnTopUseCaseFactory)
    factory(definition = OpenExploreUseCaseFactory)
    factory(definition = OpenHelpUseCaseFactory)
    // These three are created once and shared by every consumer.
    single(definition = BuzzRemoteUseCaseFactory)
    single(definition = QuitAppRequestUseCaseFactory)
    single(definition = HideAppNotificationUseCaseFactory)
    factory(definition = DuckUseCaseFactory)
    factory(definition = TimerUseCaseFactory)
    factory(definition = ApplicationUpdatedUseCaseFactory)
}

const val SOLO_AVATAR_VIEW_MODEL_NAME = "soloAvatarViewModel"
