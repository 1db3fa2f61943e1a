/*
 * Registers the desktop app's startup dependencies in one Koin module, each as a singleton that is
 * created on first request. Definitions resolve each other through get(), so the database DAOs
 * share the single SqliteDatabase, and the credentials store and migrator reuse the one
 * PreferencesFileStorage. The shared Ktor HttpClient reads the AppConfig registered under the
 * "static" qualifier. One boolean config flag, defaulting to false, decides three things: which
 * route planner the client uses, its Logging level, and whether InterceptPlugin is installed.
 */
package org.nortador.desktopapp

import io.ktor.client.HttpClient
import io.ktor.client.engine.apache.Apache
import io.ktor.client.plugins.HttpRequestRetry
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.cookies.HttpCookies
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.http.isSuccess
import java.net.ProxySelector
import kotlin.time.Duration.Companion.minutes
import org.apache.http.impl.conn.SystemDefaultRoutePlanner
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module
import org.nortador.desktopapp.config.AppConfig
import org.nortador.desktopapp.http.GetProxyConfiguration
import org.nortador.desktopapp.log.LogbackService
import org.nortador.desktopapp.log.LogsDirectoryPackager
import org.nortador.desktopapp.service.OtherDARunningService
import org.nortador.desktopapp.service.impl.OtherDARunningServiceImpl
import org.nortador.desktopapp.service.localization.LocalizationInitializeService
import org.nortador.desktopapp.service.localization.impl.LocalizationInitializeServiceImpl
import org.nortador.desktopapp.startup.early.impl.PreferencesMigrator
import org.nortador.desktopapp.storage.LocaleDao
import org.nortador.desktopapp.storage.RegionDao
import org.nortador.desktopapp.storage.credentials.TokenCredentialsStore
import org.nortador.desktopapp.storage.database.LoggingEventDatabaseDao
import org.nortador.desktopapp.storage.database.ScreensConfigurationDatabaseDao
import org.nortador.desktopapp.storage.database.SqliteDatabase
import org.nortador.desktopapp.storage.modernimpl.LocaleDaoImpl
import org.nortador.desktopapp.storage.modernimpl.PreferencesFileStorage
import org.nortador.desktopapp.storage.modernimpl.RegionDaoImpl

/**
 * The HttpClient reads this key three times, each with default false, so a missing key disables
 * all three network-logging behaviours.
 */
internal const val KTOR_LOGS_ENABLED_KEY = "logs.network-logs-enabled"

/**
 * Used for both the Apache engine socketTimeout and the HttpTimeout request timeout; 2 minutes
 * becomes 120000 ms.
 */
internal const val KTOR_REQUEST_TIMEOUT_MINUTES = 2L

internal const val KTOR_CONNECTION_TIMEOUT_MINUTES = 1L

/**
 * Only HttpTimeout's socketTimeoutMillis uses this value (60000 ms); the engine's socketTimeout
 * uses the request constant (120000 ms) instead.
 */
internal const val KTOR_RESPONSE_TIMEOUT_MINUTES = 1L

/**
 * With createdAtStart = false, no singleton here is built when Koin starts; each is built on its
 * first get().
 */
val startupModule = module(createdAtStart = false) {
    single { PreferencesFileStorage() }
    single { SqliteDatabase() }
    single<LoggingEventDatabaseDao> { LoggingEventDatabaseDaoImpl(database = get()) }.bind(LoggingEventDatabaseDao::class)
    single<ScreensConfigurationDatabaseDao> {
        ScreensConfigurationDatabaseDaoImpl(database = get())
    }.bind(ScreensConfigurationDatabaseDao::class)
    single<TokenCredentialsStore> {
        PFTokenCredentialsStore(preferencesFileStorage = get())
    }.bind(TokenCredentialsStore::class)
    // Needs an unqualified preferences binding and one qualified as "userPreferencesNode" in the
    // Koin context, neither of which this module defines; without them, resolution fails on first
    // request.
    single {
        PreferencesMigrator(
            preferences = get(),
            preferencesFileStorage = get(),
            database = get(),
            oldPreferences = get(named("userPreferencesNode"))
        )
    }
    single {
        LocaleDaoImpl(
            preferences = get()
        )
    }.bind(LocaleDao::class)
    single {
        RegionDaoImpl(
            preferences = get()
        )
    }.bind(RegionDao::class)
    single {
        LocalizationInitializeServiceImpl()
    }.bind(LocalizationInitializeService::class)
    single { LogbackService() }
    single { LogsDirectoryPackager() }
    // Registered under the "static" qualifier; the HttpClient definition below looks it up with
    // that same qualifier.
    single(named("static")) { AppConfig.create() }.bind(AppConfig::class)
    single<GetProxyConfiguration> { GetProxyConfigurationImpl() }
    single {
        val appConfig = get<AppConfig>(named("static"))
        HttpClient(Apache) {
            engine {
                followRedirects = true
                // inWholeMilliseconds gives a Long; toInt is lossless here because 120000 and
                // 60000 fit in an Int.
                socketTimeout = KTOR_REQUEST_TIMEOUT_MINUTES.minutes.inWholeMilliseconds.toInt()
                connectTimeout = KTOR_CONNECTION_TIMEOUT_MINUTES.minutes.inWholeMilliseconds.toInt()
                // When the flag is true, requests route through ProxyRoutePlanner, built from the
                // GetProxyConfiguration singleton; otherwise they follow the JVM default
                // ProxySelector.
                if (appConfig.booleanOrDefault(KTOR_LOGS_ENABLED_KEY, false)) {
                    customizeClient {
                        setRoutePlanner(ProxyRoutePlanner(get()))
                    }
                } else {
                    customizeClient {
                        setRoutePlanner(SystemDefaultRoutePlanner(ProxySelector.getDefault()))
                    }
                }
                sslContext = getSrcSSLContext()
            }

            install(HttpCookies)

            install(HttpRequestRetry) {
                retryOnServerErrors(maxRetries = 5)
                // retryIf replaces the server-error condition set by retryOnServerErrors, so it keeps
                // retries to 5xx responses, up to 5 times with exponentially growing delays.
                exponentialDelay()
                retryIf { _, response ->
                    response.status.value in 500..599
                }
            }

            install(HttpTimeout) {
                requestTimeoutMillis = KTOR_REQUEST_TIMEOUT_MINUTES.minutes.inWholeMilliseconds
                connectTimeoutMillis = KTOR_CONNECTION_TIMEOUT_MINUTES.minutes.inWholeMilliseconds
                socketTimeoutMillis = KTOR_RESPONSE_TIMEOUT_MINUTES.minutes.inWholeMilliseconds
            }

            install(HttpSend) {
                // Lifts the cap on how many times a single call may be sent, so redirects and
                // retries are never cut short by a send-count limit.
                maxSendCount = Int.MAX_VALUE
            }

            install(SaveJSessionIdPlugin)

            install(Logging) {
                logger = TimberKtorClientLogger
                // With the flag off, LogLevel.NONE keeps the plugin installed but has it log
                // nothing.
                level = if (appConfig.booleanOrDefault(KTOR_LOGS_ENABLED_KEY, false)) LogLevel.ALL else LogLevel.NONE
            }

            // InterceptPlugin is only installed when network logs are enabled; with the flag off
            // it never sees any request.
            if (appConfig.booleanOrDefault(KTOR_LOGS_ENABLED_KEY, false)) {
                install(InterceptPlugin)
            }
        }
    }
    single {
        OtherDARunningServiceImpl()
    }.bind(OtherDARunningService::class)
}
