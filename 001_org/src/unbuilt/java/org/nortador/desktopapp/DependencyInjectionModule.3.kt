package org.nortador.desktopapp

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.compression.ContentEncoding
import io.ktor.client.plugins.compression.ContentEncodingConfig

import javafx.scene.media.Media
import javafx.scene.media.MediaPlayer
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.json.JsonBuilder

import net.harawata.appdirs.AppDirsFactory
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.AppConfig
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.auth.impl.AuthProviderImpl
import org.nortador.desktopapp.coresdk.peer.impl.PeerIdProviderImpl
import org.nortador.desktopapp.coresdk.rcu.KeyStrokeToKeyCodeMapper
import org.nortador.desktopapp.coresdk.rcu.RcuButtonProviderImpl
import org.nortador.desktopapp.coresdk.rcu.impl.NativeHookButtonProvider
import org.nortador.desktopapp.coresdk.rcu.impl.NemoNativeHookKeyMapper
import org.nortador.desktopapp.coresdk.rcu.impl.SoloNativeHookKeyMapper
import org.nortador.desktopapp.http.httpClientConfig
import org.nortador.desktopapp.http.OAuth2Helper
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.http.proxy.GetProxyConfiguration
import org.nortador.desktopapp.http.proxy.NullProxyAuthenticator
import org.nortador.desktopapp.http.proxy.ProxyAuthenticator
import org.nortador.desktopapp.http.proxy.StandardProxyAuthenticator
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.service.impl.FeedbackServiceImpl
import org.nortador.desktopapp.service.impl.KeyboardServiceImpl
import org.nortador.desktopapp.service.impl.SearchServiceImpl
import org.nortador.desktopapp.service.impl.ShortcutServiceImpl
import org.nortador.desktopapp.storage.PersistentConfigDao
import org.nortador.desktopapp.storage.ProductType
import org.nortador.desktopapp.storage.RegionDao
import org.nortador.desktopapp.storage.getOrDefault

/*
 * Factory functions for the Koin dependency wiring of the desktop app. They build
 * services, HTTP clients, proxy handling and input helpers from the scope.
 */

private fun createMediaPlayer(it: Media) = MediaPlayer(it)

/**
 * Unknown fields in the payload are skipped instead of failing decoding.
 */
private fun configureJson(json: JsonBuilder) {
  json.ignoreUnknownKeys = true
}

/**
 * Both encodings are offered with equal weight 1.0, so neither is preferred over the other.
 */
private fun configureContentEncoding(config: ContentEncodingConfig) {
  config.deflate(quality = 1.0.toFloat())
  config.gzip(quality = 1.0.toFloat())
}

private fun configureContentEncodingPlugin(config: HttpClientConfig<*>) {
  config.install(ContentEncoding) {
    configureContentEncoding(this)
  }
}

/**
 * Response fields the models do not declare are ignored rather than throwing.
 */
private fun configureHttpJson(json: JsonBuilder) {
  json.ignoreUnknownKeys = true
}

private fun Scope.createProxyAuthenticator(parameters: ParametersHolder): ProxyAuthenticator {
  val getProxyConfiguration: GetProxyConfiguration = get()
  // The proxy is looked up once, when the authenticator is created, against a wildcard host. A
  // null result means no proxy applies, so a no-op authenticator is bound instead.
  val config = getProxyConfiguration.detectProxyForUrl("https://*.vendor.example")
  return if (config != null) {
    // The authenticator gets its own coroutine scope on Dispatchers.Default rather than the
    // caller's.
    StandardProxyAuthenticator(config, get(), CoroutineScope(Dispatchers.Default))
  } else {
    NullProxyAuthenticator()
  }
}

private fun Scope.createHttpClient(parameters: ParametersHolder): HttpClient {
  return HttpClient(
      OkHttp,
      httpClientConfig(
          get<AppConfig>(named("static")).clientTimeout.toDuration(DurationUnit.SECONDS).inWholeMilliseconds,
          get(),
          get<ProxyAuthenticator>(),
      ),
  )
}

private fun Scope.createKeyStrokeMapper(parameters: ParametersHolder): KeyStrokeToKeyCodeMapper {
  // getOrDefault covers an unset product type. Only Solo gets the Solo mapper; every other value,
  // including the default, gets the Nemo one.
  val productType = get<PersistentConfigDao>().get().productType.getOrDefault()

  return when (productType) {
    ProductType.Solo -> SoloNativeHookKeyMapper()
    else -> NemoNativeHookKeyMapper()
  }
}

private fun Scope.createAppDirs(parameters: ParametersHolder) =
  AppDirsFactory.getInstance()

private fun Scope.createRcuButtonProvider(parameters: ParametersHolder) =
    RcuButtonProviderImpl()

private fun Scope.createPeerIdProvider(parameters: ParametersHolder) = PeerIdProviderImpl(
    get()
)

private fun Scope.createAuthProvider(parameters: ParametersHolder) = AuthProviderImpl()

private fun Scope.createNativeHookButtonProvider(
    parameters: ParametersHolder,
) = NativeHookButtonProvider(get(), get(), get())

/**
 * Throws IllegalStateException when no region is stored, so the stage config cannot be built until
 * a region has been saved.
 */
private fun Scope.createStageConfig(parameters: ParametersHolder) = StageConfig(
    1.toDuration(DurationUnit.MINUTES),
    region = checkNotNull(get<RegionDao>().get()),
)

private fun Scope.createKeyboardService(parameters: ParametersHolder) = KeyboardServiceImpl(
    robot = get(),
    hostOS = HostOS.hostOs,
    stageConfig = get(),
)

private fun Scope.createShortcutService(parameters: ParametersHolder) = ShortcutServiceImpl(
    shortcutDao = get(),
    restClient = get(),
    injectDefaultTextToSpeech = inject(mode = LazyThreadSafetyMode.SYNCHRONIZED),
    observeUserInputErrorEventsUseCase = get(),
    desktopWrapper = get(),
    stageConfig = get(),
    transcriptionService = get(),
)

private fun Scope.createSearchService(parameters: ParametersHolder) = SearchServiceImpl(
    restClient = get(),
)

private fun Scope.createOAuth2Helper(parameters: ParametersHolder) = OAuth2Helper(
    stageConfig = get(),
    httpClient = get(),
)

private fun Scope.createNortadorRestServicesClient(parameters: ParametersHolder) = NortadorRestServicesClient(
    httpClient = get(),
    stageConfig = get(),
    tokenDao = get(),
)

private fun Scope.createFeedbackService(parameters: ParametersHolder) = FeedbackServiceImpl(
    restClient = get(),
)
