/*
 * Declares two Koin modules that wire the desktop app's object graph. startupModule holds locale,
 * time zone, file and SQLite storage, credentials, logging, a statically loaded config and the
 * HTTP client. desktopAppModule builds services, the preferences DataStore, migrators and
 * repositories, which pull those startup objects by type through get(). Every binding is a single,
 * created once on first resolution and then shared. The Koin properties "datadir" and "appname"
 * must be set before the bindings that read them are first resolved. The top-level helpers let
 * code outside Koin components resolve instances from the global context.
 */
package org.nortador.desktopapp

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import io.ktor.client.HttpClient
import java.time.ZoneId
import java.util.Locale
import kotlin.io.path.Path
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.Qualifier
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.dsl.module
import org.nortador.desktopapp.config.AppConfig
import org.nortador.desktopapp.config.getAppConfigLoaderBuilder
import org.nortador.desktopapp.http.httpClientConfig
import org.nortador.desktopapp.log.LogbackService
import org.nortador.desktopapp.service.impl.OtherDARunningServiceImpl
import org.nortador.desktopapp.startup.early.impl.PreferencesMigrator
import org.nortador.desktopapp.storage.credentials.TokenCredentialsStore
import org.nortador.desktopapp.storage.credentials.getTokenCredentialsStore
import org.nortador.desktopapp.storage.modernimpl.PreferencesFileStorage
import org.nortador.desktopapp.storage.modernimpl.SqliteDatabase
import org.slf4j.ILoggerFactory

val startupModule = module {
    single<Locale> { Locale.getDefault() }
    // Derived from the Locale singleton, so it matches it; a Locale of en-US yields the tag
    // "en-US".
    single<String>(named("language_tag")) { get<Locale>().toLanguageTag() }
    single<ZoneId> { ZoneId.systemDefault() }
    single<String>(named("zone_id")) { get<ZoneId>().id }
    // This and the SQLite database and migrator below all read the same "datadir" property, so
    // they share one data directory.
    single<PreferencesFileStorage> { PreferencesFileStorage(getProperty("datadir")) }
    single<SqliteDatabase> { SqliteDatabase(getProperty("datadir")) }
    single<TokenCredentialsStore> { getTokenCredentialsStore(getProperty("appname")) }
    single<PreferencesMigrator> { PreferencesMigrator(getProperty("datadir")) }
    single<LogbackService> { LogbackService() }
    // The "static" qualifier keeps this config separate from the unqualified AppConfig in
    // desktopAppModule; both can be resolved side by side.
    single<AppConfig>(named("static")) { getAppConfigLoaderBuilder().loadConfig<AppConfig>().getUnsafe() }
    // The config gives the timeout in seconds and the client takes milliseconds; a clientTimeout
    // of 30 becomes 30000.
    single<HttpClient> { HttpClient(httpClientConfig(timeout = get<AppConfig>(named("static")).clientTimeout.toDuration(DurationUnit.SECONDS).inWholeMilliseconds)) }
    single<OtherDARunningServiceImpl> { OtherDARunningServiceImpl(get<AppConfig>(named("static")), get()) }
}

val desktopAppModule = module {
    single <HttpClientRedirection> { HttpClientRedirection(get(), get()) }

    single <DesktopApplicationEarlyArgs> { DesktopApplicationEarlyArgs.parse() }
    single <AppConfig> { getAppConfigLoader().loadConfigOrThrow() }
    // Passes the Koin scope whose id is AppScope's simple class name.
    single <DesktopAppOptions> { get<DesktopApplicationEarlyArgs>().toDesktopAppOptions(appscope = getScope(AppScope::class.simpleName!!)) }
    single <AppScopeInitializer> { AppScopeInitializerImpl(get()) }
    single <StartupExceptionHandler> { StartupExceptionHandler(get(), get()) }
    single <LocaleService> { LocaleService(get()) }
    single <DateTimeFormatter> { DateTimeFormatter(get(), get()) }
    single <ZoneProvider> { DbZoneProvider(get(), get()) }
    single <NtpService> { NtpServiceImpl(get(), get()) }
    single <AppDirProvider> { AppDirProvider(getOption = { it.getProperty("datadir") }) }
    // The file resolves to <app dir>/datastore/application.preferences_pb. There are no migrations
    // and the corruption handler is null. Writes run on the coroutine scope from createAppScope.
    single <DataStore<Preferences>> {
        PreferenceDataStoreFactory.create(
            corruptionHandler = null,
            migrations = listOf(),
            scope = createAppScope(),
            produceFile = { Path(get<AppDirProvider>().getPath(), "datastore", "application.preferences_pb").toFile() }
        )
    }

    single <AppScopeManager> { AppScopeManagerImpl() }
    single <TokenProvider> { AuthManager(get(), get()) }
    single <AppVersionProvider> { AppVersionProviderImpl() }
    single <LoginService> { LoginServiceImpl(get<AppConfig>().login, get(), get(), get()) }
    single <RegistrationService> { RegistrationServiceHttpImpl(get(), get()) }
    single <DbTableNameProvider> { DbTableNameProvider(getOption = { get<AppDirProvider>().getProperty("dbtableprefix") }) }

    // The DataStore and SQLite database are passed by name; the other five arguments are matched
    // by type.
    single <MigrationServiceProvider> { MigrationServiceProviderImpl(get(), get(), get(), get(), get(), preferenceDataStore = get(), sqliteDatabase = get()) }
    single <MigrationServiceInitializer> { MigrationServiceInitializerImpl(get(), get(), get()) }
    // The migrators here are built directly instead of resolved, so they are distinct objects from
    // the migrator singletons registered further down. The logger is named after
    // PreferenceAutoLockMigrationUpdate.
    single <IndividualMigrators> {
        IndividualMigrators(
            CharClinicalMigrator(get(), get()),
            SkeletonClinicalMigrator(get(), get()),
            AdvanceDirectiveMigrator(get(), get()),
            ConsentMigrator(get(), get()),
            PreferenceAutoLockMigrator(get(), get()),
            AppConfigMigrator(get(), get(), get()),
            get<ILoggerFactory>().getLogger(PreferenceAutoLockMigrationUpdate::class.simpleName!!)
        )
    }

    single<ICharaRepository>{CharaRepository(
        get(),get()
    )}

    single<AdvanceDirectiveMigrator>{AdvanceDirectiveMigrator(
        get(),get()
    )}

    single<ConsentMigrator>{ConsentMigrator(
        get(),get()
    )}

    single<PreferenceAutoLockMigrator>{PreferenceAutoLockMigrator(
        get(),get()
    )}

    single<AppConfigMigrator>{AppConfigMigrator(
        get(),get(), get()
    )}

    single<KeyEntryProvider>{KeyEntryProvider(
        get(),
    )}

    single<ISkeletalCharacterRepository>{SkeletalCharacterRepository(
        get(),get()
    )}
}

// Resolves an instance from the global Koin context for code that is not a KoinComponent.
inline fun <reified T : Any> getKoinInstance(params: Any? = null): T =
    object : KoinComponent {
        // inject is lazy, but .value is read right away, so resolution happens during the call.
        // params goes in as one parameter, even when it is null.
        val value: T by inject { parametersOf(params) }
    }.value

/**
 * Like getKoinInstance but picks a qualified binding, e.g. the AppConfig registered under
 * named("static").
 */
inline fun <reified T : Any> getQualifiedKoinInstance(qualifier: Qualifier, params: Any? = null): T =
    object : KoinComponent {
        val value: T by inject(qualifier) { parametersOf(params) }
    }.value

fun Scope.createStaticAppScopeInitializer(): AppScopeInitializer = get<AppScopeInitializerImpl>()

/**
 * The AppScopeManager singleton hands back one coroutine scope, creating it on first use, so every
 * caller, the DataStore included, shares it.
 */
fun Scope.createAppScope(): CoroutineScope = get<AppScopeManager>().getOrCreateAppScope()

const val METRIC_PRODUCER_ID: String = "DesktopApp"
const val DESKTOP_APP_LOG_LAYOUT: String = "DesktopAppLogLayout"
const val DESKTOP_METRICS_LOG_LAYOUT: String = "DesktopMetricsLogLayout"
