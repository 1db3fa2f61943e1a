/*
 * Declares the Koin module that wires the desktop app's providers, helpers, REST client and
 * services as singletons. Each get() resolves a constructor argument by its parameter type from
 * the container, so every requested type must be defined here or in another loaded module. Koin
 * builds each single on first request and then reuses that instance.
 */
package org.nortador.desktopapp

import kotlin.time.DurationUnit
import kotlin.time.toDuration
import org.koin.dsl.module
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.auth.impl.AuthProviderImpl
import org.nortador.desktopapp.coresdk.peer.impl.PeerIdProviderImpl
import org.nortador.desktopapp.coresdk.rcu.RcuButtonProviderImpl
import org.nortador.desktopapp.coresdk.rcu.impl.NativeHookButtonProvider
import org.nortador.desktopapp.http.CognitoHelper
import org.nortador.desktopapp.http.OAuth2Helper
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.service.impl.DiagnosticServiceImpl
import org.nortador.desktopapp.service.impl.FeatureFlagsServiceImpl
import org.nortador.desktopapp.service.impl.FeedbackServiceImpl
import org.nortador.desktopapp.service.impl.KeyboardServiceImpl
import org.nortador.desktopapp.service.impl.RCUServiceImpl
import org.nortador.desktopapp.service.impl.SearchServiceImpl
import org.nortador.desktopapp.service.impl.ShortcutServiceImpl
import org.nortador.desktopapp.service.impl.TranscriptionModeServiceImpl
import org.nortador.desktopapp.service.impl.TranscriptionServiceImpl
import org.nortador.desktopapp.storage.RegionDao

val desktopAppModule = module {
  single { RcuButtonProviderImpl() }
  single { PeerIdProviderImpl(get()) }
  single { AuthProviderImpl() }

  single {
    NativeHookButtonProvider(get(), get(), get())
  }

  single {
    // The stored region is read from RegionDao, and checkNotNull throws IllegalStateException if
    // none is stored. Until a region exists, StageConfig and anything depending on it fail to
    // build. The duration passed is one minute.
    StageConfig(1.toDuration(DurationUnit.MINUTES), checkNotNull(get<RegionDao>().get()))
  }

  single { OAuth2Helper(get(), get()) }
  single { CognitoHelper(get()) }
  single { NortadorRestServicesClient(get(), get(), get()) }
  // The host OS is taken from HostOS.hostOs directly rather than resolved from the container.
  single { KeyboardServiceImpl(get(), HostOS.hostOs, get()) }
  single {
    // The third argument uses inject(), which passes a Lazy that resolves its dependency on first
    // access instead of while this singleton is constructed.
    ShortcutServiceImpl(
      get(),
      get(),
      inject(),
      get(),
      get(),
      get(),
      get(),
    )
  }
  single { SearchServiceImpl(get()) }
  single { FeedbackServiceImpl(get()) }
  single { TranscriptionModeServiceImpl(get(), get(), get()) }
  single { FeatureFlagsServiceImpl(get()) }
  single {
    DiagnosticServiceImpl(
      get(),
      get(),
      get(),
      get(),
      get(),
      get(),
      get(),
    )
  }
  single { RCUServiceImpl(get()) }
  // inject() here also defers resolution until the service first reads the value.
  single { TranscriptionServiceImpl(inject()) }
}
