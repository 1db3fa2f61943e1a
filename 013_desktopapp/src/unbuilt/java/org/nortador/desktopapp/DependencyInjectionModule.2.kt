/*
 * Sets up Koin dependency definitions for desktop startup and the factory functions that build
 * individual components from a Koin scope. Each definition's lambda passes its scope (this) and
 * its injection parameters (it) to a matching create function. Dependencies are looked up from
 * that scope when the factory runs. A `bind` clause adds an interface as a secondary type of the
 * same definition, so asking for the interface returns the same singleton.
 */
package org.nortador.desktopapp

import io.ktor.client.HttpClient
import net.harawata.appdirs.AppDirs
import net.harawata.appdirs.AppDirsFactory
import org.koin.core.module.Module
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.dsl.bind
import org.nortador.desktopapp.config.AppConfig
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.auth.impl.AuthProviderImpl
import org.nortador.desktopapp.coresdk.peer.impl.PeerIdProviderImpl
import org.nortador.desktopapp.coresdk.rcu.KeyEventDispatcher
import org.nortador.desktopapp.coresdk.rcu.KeyStrokeToKeyCodeMapper
import org.nortador.desktopapp.coresdk.rcu.RcuButtonProviderImpl
import org.nortador.desktopapp.coresdk.rcu.impl.NativeHookButtonProvider
import org.nortador.desktopapp.coresdk.rcu.impl.NemoNativeHookKeyMapper
import org.nortador.desktopapp.coresdk.rcu.impl.SoloNativeHookKeyMapper
import org.nortador.desktopapp.log.LogbackService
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
import org.nortador.sharedui.viewmodels.usecases.AccessibilityPermissionsRestartReminderUseCase

// Registers the singletons needed during application startup.
private fun registerStartupDefinitions(module: Module) {
    module.apply {

        single<PreferencesFileStorage> { createPreferencesFileStorage(this, it) }

        single<SqliteDatabase> { createSqliteDatabase(this, it) }

        single<TokenCredentialsStore> { createTokenCredentialsStore(this, it) } bind TokenCredentialsStore::class

        single<PreferencesMigrator> { createPreferencesMigrator(this, it) }

        // Because of the bind, injecting LocaleDao and injecting LocaleDaoImpl give the same
        // instance; the two lines below follow the same pattern.
        single<LocaleDaoImpl> { createLocaleDaoImpl(this, it) } bind LocaleDao::class
        single<RegionDaoImpl> { createRegionDaoImpl(this, it) } bind RegionDao::class
        single<LocalizationInitializeServiceImpl> { createLocalizationInitializeServiceImpl(this, it) } bind LocalizationInitializeService::class

        single<LogbackService> { createLogbackService(this, it) }

        // The definition is registered under the qualifier "static", and the bind also lists
        // AppConfig as a secondary type of that same definition.
        single<AppConfig>(named("static")) { createAppConfig(this, it) } bind AppConfig::class

        single<HttpClient> { createHttpClient(this, it) }

        single<OtherDARunningServiceImpl> { createOtherDARunningServiceImpl(this, it) } bind OtherDARunningService::class

    }
}

/**
 * The parameters follow the shape of a Koin definition lambda: scope is used for lookups, and it
 * is unused in these factories.
 */
private fun createKeyStrokeToKeyCodeMapper(scope: org.koin.core.scope.Scope, it: org.koin.core.parameter.ParametersHolder): KeyStrokeToKeyCodeMapper {
    // The product type is read from the stored config when this factory runs. SOLO selects the
    // Solo mapper, and every other value from getOrDefault falls through to the Nemo mapper. An
    // instance already built keeps its mapper if the stored type changes later.
    return when (getOrDefault(scope.get<PersistentConfigDao>().get().productType)) {
        ProductType.SOLO -> SoloNativeHookKeyMapper()
        else -> NemoNativeHookKeyMapper()
    }
}

private fun createAppDirs(scope: org.koin.core.scope.Scope, it: org.koin.core.parameter.ParametersHolder): net.harawata.appdirs.AppDirs {
    // AppDirsFactory returns the AppDirs implementation for the current operating system.
    return AppDirsFactory.getInstance()
}

private fun createRcuButtonProviderImpl(scope: org.koin.core.scope.Scope, it: org.koin.core.parameter.ParametersHolder): RcuButtonProviderImpl {
    return RcuButtonProviderImpl()
}

private fun createPeerIdProviderImpl(scope: org.koin.core.scope.Scope, it: org.koin.core.parameter.ParametersHolder): PeerIdProviderImpl {
    // StageConfig must be defined in the scope, or Koin throws when this provider is requested.
    return PeerIdProviderImpl(scope.get<StageConfig>())
}

private fun createAuthProviderImpl(scope: org.koin.core.scope.Scope, it: org.koin.core.parameter.ParametersHolder): AuthProviderImpl {
    return AuthProviderImpl()
}

private fun createNativeHookButtonProvider(scope: org.koin.core.scope.Scope, it: org.koin.core.parameter.ParametersHolder): NativeHookButtonProvider {
    // Resolving the mapper applies the product-type choice whenever its definition uses the
    // factory above. All three dependencies must be resolvable from the scope before the provider
    // can be built.
    val mapper = scope.get<KeyStrokeToKeyCodeMapper>()
    val dispatcher = scope.get<KeyEventDispatcher>()
    return NativeHookButtonProvider(
        mapper,
        dispatcher,
        scope.get<AccessibilityPermissionsRestartReminderUseCase>(),
    )
}
