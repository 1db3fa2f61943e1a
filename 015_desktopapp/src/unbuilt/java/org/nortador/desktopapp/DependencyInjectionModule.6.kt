/*
 * Registers the desktop app's dependency graph with Koin: an agent repository, an HTTP browser
 * sender, the browser agent with its intent handlers, and the volume, gesture, overlay, feedback
 * and transcription-mode agents. Koin resolves each constructor argument by type when an object is
 * first requested, so the order of definitions does not matter. Every get() still needs a matching
 * definition in some loaded module.
 */
package org.nortador.desktopapp

import org.koin.dsl.bind
import org.koin.dsl.module
import org.nortador.desktopapp.coresdk.agent.DesktopAppAgent
import org.nortador.desktopapp.coresdk.agent.impl.AgentRepositoryImpl
import org.nortador.desktopapp.coresdk.agent.impl.BrowserAgent
import org.nortador.desktopapp.coresdk.agent.impl.FeedbackAgent
import org.nortador.desktopapp.coresdk.agent.impl.OverlayAgent
import org.nortador.desktopapp.coresdk.agent.impl.TranscriptionModeAgent
import org.nortador.desktopapp.coresdk.agent.impl.UserGesturesAgent
import org.nortador.desktopapp.coresdk.agent.impl.VolumeAgent
import org.nortador.desktopapp.coresdk.agent.impl.messagehandler.CloseTabsIntentHandler
import org.nortador.desktopapp.coresdk.agent.impl.messagehandler.MessageHandler
import org.nortador.desktopapp.coresdk.agent.impl.messagehandler.NavigateTabIntentHandler
import org.nortador.desktopapp.coresdk.agent.impl.messagehandler.OpenBookmarkIntentHandler
import org.nortador.desktopapp.coresdk.agent.impl.messagehandler.OpenIntentHandler
import org.nortador.desktopapp.coresdk.agent.impl.messagehandler.ScrollIntentHandler
import org.nortador.desktopapp.coresdk.agent.impl.messagehandler.SearchIntentHandler
import org.nortador.desktopapp.coresdk.agent.impl.messagehandler.ShowBookmarksIntentHandler
import org.nortador.desktopapp.coresdk.agent.impl.messagehandler.WeatherIntentHandler
import org.nortador.desktopapp.http.BrowserSender
import org.nortador.desktopapp.http.impl.BrowserSenderImpl
import org.nortador.desktopapp.os.HostOS

// Koin module that builds the desktop app's agents and intent handlers.
val desktopAppModule = module {
    // getAll gathers the definitions registered under DesktopAppAgent once, when this single is
    // first built.
    single { AgentRepositoryImpl(getAll<DesktopAppAgent>()) }
    // bind also registers this instance under BrowserSender, so a request for that interface
    // returns this same object.
    single { BrowserSenderImpl(get(), get()) } bind BrowserSender::class
    // The handler set is collected once, when this single is created, and toSet drops equal
    // duplicates. The inject() arguments are lazy and resolve only on first access.
    single { BrowserAgent(get(), get(), get(), getAll<MessageHandler>().toSet(), get(), get(), get(), inject(), inject(), inject(), get()) }
    // A factory builds a new handler on each resolution. The browser agent is a single, though, so
    // it resolves them only once.
    factory {
        CloseTabsIntentHandler(get())
    }

    factory {
        NavigateTabIntentHandler(get())
    }

    factory {
        OpenIntentHandler(get())
    }

    factory {
        SearchIntentHandler()
    }

    factory {
        WeatherIntentHandler(get())
    }

    factory {
        ScrollIntentHandler()
    }

    // The bookmark handlers are singles, so every consumer shares one instance.
    single {
        OpenBookmarkIntentHandler()
    }

    single {
        ShowBookmarksIntentHandler(get(), get())
    }
    // HostOS.hostOs is read when the agent is created and passed directly rather than through
    // Koin.
    single { VolumeAgent(get(), get(), get(), HostOS.hostOs) }
    single { UserGesturesAgent(get(), get(), HostOS.hostOs) }
    single { OverlayAgent(get(), get()) }
    single { FeedbackAgent(get(), get(), get(), get()) }
    // The two inject() arguments resolve lazily on first use.
    single { TranscriptionModeAgent(get(), inject(), inject(), get()) }
}
