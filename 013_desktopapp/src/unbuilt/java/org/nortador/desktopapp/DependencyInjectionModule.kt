/*
 * Wires the desktop app's dependencies into two Koin modules. startupModule builds storage,
 * credentials, localization, logging, a statically loaded AppConfig and an HTTP client.
 * desktopAppModule binds service interfaces to implementations, several of which receive data
 * models such as ApplicationDataModel directly instead of resolving them. Every definition is a
 * single, so Koin builds it on first request and reuses it afterwards. The storage and credentials
 * singletons read the Koin properties "datadir" and "appname", so those properties must be set
 * before these singletons are first resolved.
 */
package org.nortador.desktopapp

import io.ktor.client.HttpClient
import kotlin.time.Duration.Companion.seconds
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.Qualifier
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.nortador.desktopapp.config.AppConfig
import org.nortador.desktopapp.config.getAppConfigLoaderBuilder
import org.nortador.desktopapp.http.httpClientConfig
import org.nortador.desktopapp.log.LogbackService
import org.nortador.desktopapp.service.impl.OtherDARunningServiceImpl
import org.nortador.desktopapp.service.localization.impl.LocalizationInitializeServiceImpl
import org.nortador.desktopapp.startup.early.impl.PreferencesMigrator
import org.nortador.desktopapp.storage.credentials.getTokenCredentialsStore
import org.nortador.desktopapp.storage.modernimpl.LocaleDaoImpl
import org.nortador.desktopapp.storage.modernimpl.PreferencesFileStorage
import org.nortador.desktopapp.storage.modernimpl.RegionDaoImpl
import org.nortador.desktopapp.storage.modernimpl.SqliteDatabase

/**
 * Passed to MetricServiceImpl as its producer identifier.
 */
const val METRIC_PRODUCER_ID = "DesktopApp"
const val DESKTOP_APP_LOG_LAYOUT = "DesktopAppLogLayout"
const val DESKTOP_METRICS_LOG_LAYOUT = "DesktopMetricsLogLayout"

// Koin modules

val startupModule = module {
    single { PreferencesFileStorage(getProperty("datadir")) }
    single { SqliteDatabase(getProperty("datadir")) }
    single { getTokenCredentialsStore(getProperty("appname")) }
    single { PreferencesMigrator(getProperty("datadir")) }
    // get() takes its requested type from the constructor parameter, so it resolves whichever
    // loaded definition provides that type.
    single { LocaleDaoImpl(get()) }
    single { RegionDaoImpl(get()) }
    single { LocalizationInitializeServiceImpl(get(), get()) }

    single { LogbackService() }

    // Consumers must ask for AppConfig with the same named("static") qualifier. getUnsafe turns a
    // failed config load into an exception when this singleton is first resolved.
    single<AppConfig>(named("static")) {
        getAppConfigLoaderBuilder().loadConfig<AppConfig>().getUnsafe()
    }
    single<HttpClient> {
        // clientTimeout is read as seconds and converted to milliseconds, so a value of 30 becomes
        // 30000.
        HttpClient(httpClientConfig(get<AppConfig>(named("static")).clientTimeout.seconds.inWholeMilliseconds))
    }
    // The first argument is the static AppConfig. The second is resolved by type.
    single { OtherDARunningServiceImpl(get(named("static")), get()) }
}

val desktopAppModule = module {
    single<ApplicationAuthenticationService> {
        ApplicationAuthenticationServiceImpl(ApplicationDataModel, get(), get(), get(), get())
    }
    single<StarterDataProcessingService> {
        StarterDataProcessingServiceImpl(get<LocalizationDataModel>(), get(), get(), get())
    }
    single<PermissionsService> { PermissionsServiceImpl }
    single<TeacherFollowUpService> { TeacherFollowUpHandler(TeacherFollowUpDataModel, ApplicationDataModel) }

    single<SeverityLevelCountLogAppender> { SeverityLevelCountLogAppender(WARN) }
    single<MetricService> {
        MetricServiceImpl(get(), ApplicationDataModel, METRIC_PRODUCER_ID)
    }
    single<LocalizationService> {
        LocalizationServiceImpl(LocalizationDataModel, ApplicationDataModel, get(), get())
    }
    single<ActiveProcessingService> { ActiveProcessingServiceImpl(get<ActiveProcessingDataModel>()) }
    // Receives the same ActiveProcessingService singleton that other consumers get.
    single<IdleProcessingService> { IdleProcessingServiceImpl(get<ActiveProcessingService>()) }

    single<SystemTimeRpcEndpoint> { SystemTimeRpcEndpoint(get()) }
    single<LockdownModeRpcEndpoint> { LockdownModeRpcEndpoint(Events, serviceLogger()) }
    // Shares the single LockdownModeRpcEndpoint instance defined above.
    single<LockdownStatusService> { LockdownStatusServiceImpl(get<LockdownModeRpcEndpoint>()) }
}

/**
 * Creates a throwaway KoinComponent. The lazy inject only resolves when .value is read, which
 * happens at once, and params is wrapped as one definition parameter.
 */
inline fun <reified T> getKoinInstance(params: Any? = null): T {
    return object : KoinComponent {
        val value: T by inject { parametersOf(params) }
    }.value
}

/**
 * Works like getKoinInstance but adds a qualifier, for example named("static") for the AppConfig.
 */
inline fun <reified T> getQualifiedKoinInstance(qualifier: Qualifier, params: Any? = null): T {
    return object : KoinComponent {
        val value: T by inject(qualifier) { parametersOf(params) }
    }.value
}
