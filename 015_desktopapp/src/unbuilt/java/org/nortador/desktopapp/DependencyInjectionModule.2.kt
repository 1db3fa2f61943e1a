/*
 * Declares two Koin modules that wire the desktop app's singletons. The startup module registers
 * storage, preference migration, DAOs, localization, logging, configuration, the HTTP client and
 * the other-instance service, each built lazily on first lookup. The app module supplies a
 * key-code mapper chosen from the persisted product type.
 */
package org.nortador.desktopapp

import io.ktor.client.HttpClient
import org.koin.core.module.dsl.new
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module
import org.nortador.desktopapp.config.AppConfig
import org.nortador.desktopapp.coresdk.rcu.KeyStrokeToKeyCodeMapper
import org.nortador.desktopapp.coresdk.rcu.impl.NemoNativeHookKeyMapper
import org.nortador.desktopapp.coresdk.rcu.impl.SoloNativeHookKeyMapper
import org.nortador.desktopapp.log.LogbackService
import org.nortador.desktopapp.log.LogsDirectoryPackager
import org.nortador.desktopapp.service.OtherDARunningService
import org.nortador.desktopapp.service.impl.OtherDARunningServiceImpl
import org.nortador.desktopapp.service.localization.LocalizationInitializeService
import org.nortador.desktopapp.service.localization.impl.LocalizationInitializeServiceImpl
import org.nortador.desktopapp.startup.early.impl.PreferencesMigrator
import org.nortador.desktopapp.storage.LocaleDao
import org.nortador.desktopapp.storage.PersistentConfigDao
import org.nortador.desktopapp.storage.ProductType
import org.nortador.desktopapp.storage.RegionDao
import org.nortador.desktopapp.storage.getOrDefault
import org.nortador.desktopapp.storage.credentials.TokenCredentialsStore
import org.nortador.desktopapp.storage.modernimpl.LocaleDaoImpl
import org.nortador.desktopapp.storage.modernimpl.PreferencesFileStorage
import org.nortador.desktopapp.storage.modernimpl.RegionDaoImpl
import org.nortador.desktopapp.storage.modernimpl.SqliteDatabase

internal val startupModule = module {
    // new(::X) builds the singleton by resolving every constructor parameter from the container,
    // so each parameter type must be registered in a loaded module.
    single { new(::PreferencesFileStorage) }
    single { new(::SqliteDatabase) }
    single { new(::TokenCredentialsStore) } bind TokenCredentialsStore::class
    single { new(::PreferencesMigrator) }
    single { new(::LocaleDaoImpl) } bind LocaleDao::class
    single { new(::RegionDaoImpl) } bind RegionDao::class
    single { new(::LocalizationInitializeServiceImpl) } bind LocalizationInitializeService::class

    single { new(::LogbackService) }
    single { new(::LogsDirectoryPackager) }

    // The qualifier registers this instance under the name "static", and bind also makes it
    // resolvable as plain AppConfig.
    single(named("static")) { AppConfig() } bind AppConfig::class
    single<HttpClient> { new(::createHttpClient) }
    single { new(::OtherDARunningServiceImpl) } bind OtherDARunningService::class
}

val desktopAppModule = module {
    // As a single, this reads the product type once, at first resolution; a later change to the
    // stored value does not switch the mapper.
    single<KeyStrokeToKeyCodeMapper> {
        val productType = getOrDefault(get<PersistentConfigDao>().get().productType)
        when (productType) {
            // SOLO selects the Solo mapper; every other product type falls through to the Nemo
            // mapper.
            ProductType.SOLO -> SoloNativeHookKeyMapper()
            else -> NemoNativeHookKeyMapper()
        }
    }
}
