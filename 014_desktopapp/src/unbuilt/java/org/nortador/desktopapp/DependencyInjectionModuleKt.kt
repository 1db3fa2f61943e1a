/*
 * Registers Koin definitions for the desktop app in two modules. startupModule builds file-backed
 * storage, credentials, localization, logging, the static AppConfig and one shared HttpClient,
 * reading the "datadir" and "appname" Koin properties. desktopAppModule adds services that resolve
 * that qualified AppConfig and HttpClient, so it works only when startupModule is loaded alongside
 * it. The two helper functions at the end let code outside Koin components pull instances from the
 * global context.
 */
package org.nortador.desktopapp

import io.ktor.client.HttpClient
import java.nio.file.Paths
import kotlin.io.path.absolutePathString
import kotlin.time.Duration.Companion.seconds
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.Qualifier
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module
import org.nortador.desktopapp.config.AppConfig
import org.nortador.desktopapp.config.getAppConfigLoaderBuilder
import org.nortador.desktopapp.http.httpClientConfig
import org.nortador.desktopapp.log.LogbackService
import org.nortador.desktopapp.log.LogsDirectoryPackager
import org.nortador.desktopapp.metrics.EMFMetricsEnvironment
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.service.impl.OtherDARunningServiceImpl
import org.nortador.desktopapp.service.localization.impl.LocalizationInitializeServiceImpl
import org.nortador.desktopapp.startup.early.impl.PreferencesMigrator
import org.nortador.desktopapp.storage.LocaleDao
import org.nortador.desktopapp.storage.RegionDao
import org.nortador.desktopapp.storage.credentials.getTokenCredentialsStore
import org.nortador.desktopapp.storage.modernimpl.LocaleDaoImpl
import org.nortador.desktopapp.storage.modernimpl.PreferencesFileStorage
import org.nortador.desktopapp.storage.modernimpl.RegionDaoImpl
import org.nortador.desktopapp.storage.modernimpl.SqliteDatabase

const val METRIC_PRODUCER_ID = "DesktopApp"
const val DESKTOP_APP_LOG_LAYOUT = "DesktopAppLogLayout"
const val DESKTOP_METRICS_LOG_LAYOUT = "DesktopMetricsLogLayout"

/**
 * This Koin module contains the required definitions for config file, preference file, and SQLite database file
 */
val startupModule = module {
    // Both properties must be set before the first resolution, because getProperty with no default
    // fails on a missing key.
    single {
        val datadir = getProperty<String>("datadir")
        PreferencesFileStorage(datadir)
    }

    single {
        val datadir = getProperty<String>("datadir")
        SqliteDatabase(datadir)
    }

    single {
        val appName = getProperty<String>("appname")
        getTokenCredentialsStore(appName)
    }

    single {
        val datadir = getProperty<String>("datadir")
        PreferencesMigrator(datadir)
    }

    // get() takes its type from the constructor parameter, so a definition of that type must
    // already be registered.
    single {
        LocaleDaoImpl(get())
    } bind LocaleDao::class

    single {
        RegionDaoImpl(get())
    } bind RegionDao::class

    // Consumers ask for LocalizationInitializeService, and it is backed by the LocaleDao and
    // RegionDao bindings registered just above.
    single {
        LocalizationInitializeServiceImpl(
            get<LocaleDao>(),
            get<RegionDao>()
        )
    } bind LocalizationInitializeService::class

    single {
        LogbackService()
    }

    single {
        val datadir = getProperty<String>("datadir")

        // With datadir "/data", logs go to "/data/logs"; the diagnostic reports directory is set
        // only on macOS, under the user's home Library/Logs/DiagnosticReports, and is null on
        // every other OS.
        LogsDirectoryPackager(
            logsDirectory = Paths.get(datadir, "logs").absolutePathString(),
            diagnosticReportsDirectory = when (HostOS.hostOs) {
                OS.MacOS -> {
                    val userHomeDir = System.getProperty("user.home")
                    Paths.get(userHomeDir, "Library", "Logs", "DiagnosticReports").absolutePathString()
                }
                else -> null
            }
        )
    }

    // Every AppConfig lookup in this document uses the "static" qualifier, so an unqualified
    // get<AppConfig>() would not match this definition.
    single(named("static")) {
        val loader = getAppConfigLoaderBuilder()

        loader
            .loadConfig<AppConfig>()
            .getUnsafe()
    }

    single {
        // clientTimeout is treated as seconds and converted to milliseconds, so a value of 30
        // gives 30000.
        HttpClient(httpClientConfig(get<AppConfig>(named("static")).clientTimeout.seconds.inWholeMilliseconds))
    }

    single {
        // Shares the single HttpClient rather than creating its own.
        OtherDARunningServiceImpl(get<AppConfig>(named("static")), get<HttpClient>())
    } bind OtherDARunningService::class
}

val desktopAppModule = module {
    single {
        AppConfigManagerImpl()
    } bind AppConfigManager::class

    single {
        DesktopAppTelemetryServiceImpl(
            config = get<AppConfig>(named("static")),
            sessionId = ""
        )
    } bind DesktopAppTelemetryService::class

    single {
        DesktopAppLocalizationServiceImpl()
    } bind DesktopAppLocalizationService::class

    single {
        // Passes a constructor reference to LateInitialize instead of a built InterfaceCore.
        LateInitialize(::InterfaceCore)
    }

    // As a factory, each request derives a new provider from the config's platform value.
    factory {
        testPlatform(get<AppConfig>(named("static")).platform)
    } bind PlatformProvider::class

    single {
        AppInstallationKeyContainerImpl(get<DesktopAppInstallationKeyStorage>())
    } bind AppInstallationKeyContainer::class

    factory {
        // All calls are delegated to the PreferencesAndSettings resolved when this object is
        // created. encryptedPreferences resolves PreferencesAndSettings again when called, rather
        // than returning that captured delegate.
        object : SharedPreferencesAndSettings by get<PreferencesAndSettings>() {
            override fun encryptedPreferences(): SharedPreferencesAndSettings {
                return get<PreferencesAndSettings>()
            }
        }
    } bind SharedPreferencesAndSettings::class

    factory {
        DesktopNaviGlobalVariablesProvider(get<ApplicationProvider>())
    } bind GlobalVariablesProvider::class

    factory {
        EMFMetricsEnvironment()
    } bind Environment::class

    single {
        // Exposes the concrete implementation under its interface, so that implementation needs
        // its own definition; the value found is then cached by this single.
        get<DesktopNotificationServiceImpl>()
    } bind DesktopNotificationService::class

    single {
        get<DesktopAppLoggerServiceImpl>()
    } bind DesktopAppLoggerService::class

    single {
        get<DesktopAppLockingServiceImpl>()
    } bind DesktopAppLockingService::class

    single {
        get<DesktopAppDeviceStateServiceImpl>()
    } bind DesktopAppDeviceStateService::class

    factory {
        DirectorySelectionServiceImpl()
    } bind DirectorySelectionService::class

    factory {
        // Each request builds a new refresher, while the HttpClient and static config it receives
        // stay shared singletons.
        TokenRefresherImpl(
            appConfig = get<AppConfig>(named("static")),
            client = get<HttpClient>(),
            tokenHandler = get<TokenHandler>(),
            appInstallationKeyContainer = get<AppInstallationKeyContainer>()
        )
    } bind TokenRefresher::class
}

/**
 * Resolves a [T] from the global Koin context through a throwaway [KoinComponent], passing [params] on.
 */
inline fun <reified T : Any> getKoinInstance(params: Any? = null): T =
    object : KoinComponent {
        // inject is lazy, but reading .value at once forces resolution here; params is always
        // passed as one parameter value, even when it is null.
        val value: T by inject { parametersOf(params) }
    }.value

/**
 * Resolves a [T] registered under [qualifier] from the global Koin context, passing [params] on.
 */
inline fun <reified T : Any> getQualifiedKoinInstance(
    qualifier: Qualifier,
    params: Any? = null
): T =
    object : KoinComponent {
        // Same as getKoinInstance, but matches only the definition under qualifier, for example
        // named("static") for AppConfig.
        val value: T by inject(qualifier) { parametersOf(params) }
    }.value
