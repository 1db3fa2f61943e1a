/*
 * Registers application-wide singletons in a Koin module, each built by a call on `application`,
 * except the `ZoneId`, which comes from the JVM default. Koin creates each single once, on first
 * lookup, and then serves that same instance. Consumers resolve these values by type, by name for
 * the qualified entries, or through the extra interface bound below.
 */
package org.nortador.desktopapp

import io.ktor.client.HttpClient
import java.time.ZoneId
import java.util.Locale
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module
import org.nortador.desktopapp.config.AppConfig
import org.nortador.desktopapp.log.LogbackService
import org.nortador.desktopapp.service.OtherDARunningService
import org.nortador.desktopapp.service.impl.OtherDARunningServiceImpl
import org.nortador.desktopapp.startup.early.impl.PreferencesMigrator
import org.nortador.desktopapp.storage.credentials.TokenCredentialsStore
import org.nortador.desktopapp.storage.modernimpl.PreferencesFileStorage
import org.nortador.desktopapp.storage.modernimpl.SqliteDatabase

val startupModule: Module = module {
    single<Locale> { application.defaultLocale() }
    // Koin keys definitions by type and qualifier, so the two String singles need distinct names
    // to be told apart.
    single<String>(named("language_tag")) { application.languageTag() }
    // Read once when first resolved, so later changes to the system zone are not picked up.
    single<ZoneId> { ZoneId.systemDefault() }
    single<String>(named("zone_id")) { application.zoneIdTag() }
    single<PreferencesFileStorage> { application.preferencesFileStorage() }
    single<SqliteDatabase> { application.sqliteDatabase() }
    single<TokenCredentialsStore> { application.tokenCredentialsStore() } bind TokenCredentialsStore::class
    single<PreferencesMigrator> { application.preferencesMigrator() }
    single<LogbackService> { application.logbackService() }
    single<AppConfig>(named("static")) { application.staticAppConfig() } bind AppConfig::class
    single<HttpClient> { application.httpClient() }
    // The extra binding lets lookups by the `OtherDARunningService` interface receive this same
    // implementation instance.
    single<OtherDARunningServiceImpl> { application.otherDARunningServiceImpl() } bind (OtherDARunningService::class)
}
