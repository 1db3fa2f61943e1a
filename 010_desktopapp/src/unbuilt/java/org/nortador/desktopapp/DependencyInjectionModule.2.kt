/*
 * Registers the app's shared objects with Koin in two modules. The startup module's singletons are
 * each built by a matching provide function. The desktop app module chooses the remote-key mapper
 * from the stored product type and creates the app directories, button, peer-id and auth
 * providers. Koin creates each singleton once, when it is first resolved. PersistentConfigDao and
 * StageConfig must be resolvable from the same Koin application.
 */
package org.nortador.desktopapp

import io.ktor.client.HttpClient
import java.time.ZoneId
import java.util.Locale
import net.harawata.appdirs.AppDirs
import net.harawata.appdirs.AppDirsFactory
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module
import org.nortador.desktopapp.config.AppConfig
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.auth.impl.AuthProviderImpl
import org.nortador.desktopapp.coresdk.peer.impl.PeerIdProviderImpl
import org.nortador.desktopapp.coresdk.rcu.KeyStrokeToKeyCodeMapper
import org.nortador.desktopapp.coresdk.rcu.RcuButtonProviderImpl
import org.nortador.desktopapp.coresdk.rcu.impl.NemoNativeHookKeyMapper
import org.nortador.desktopapp.coresdk.rcu.impl.SoloNativeHookKeyMapper
import org.nortador.desktopapp.log.LogbackService
import org.nortador.desktopapp.service.OtherDARunningService
import org.nortador.desktopapp.service.impl.OtherDARunningServiceImpl
import org.nortador.desktopapp.startup.early.impl.PreferencesMigrator
import org.nortador.desktopapp.storage.PersistentConfigDao
import org.nortador.desktopapp.storage.ProductType
import org.nortador.desktopapp.storage.getOrDefault
import org.nortador.desktopapp.storage.credentials.TokenCredentialsStore
import org.nortador.desktopapp.storage.modernimpl.PreferencesFileStorage
import org.nortador.desktopapp.storage.modernimpl.SqliteDatabase

internal val startupModule: Module = module {
    // Each provide function receives the Koin scope and the definition parameters, so it can
    // resolve the singletons it depends on.
    single<Locale> { provideLocale(this, it) }
    // Two String singletons can exist side by side only because each has its own qualifier, so
    // callers must ask with the matching named key.
    single<String>(named("language_tag")) { provideLanguageTag(this, it) }

    single<ZoneId> { provideZoneId(this, it) }
    single<String>(named("zone_id")) { provideZoneIdName(this, it) }

    single<PreferencesFileStorage> {
        provideStorage(this, it)
    }

    single<SqliteDatabase> {
        provideDatabase(this, it)
    }

    single<TokenCredentialsStore> { provideTokenCredentialsStore(this, it) } bind TokenCredentialsStore::class

    single<PreferencesMigrator> {
        provideMigrator(this, it)
    }
    single<LogbackService> { provideLogbackService(this, it) }
    single<AppConfig>(named("static")) { provideAppConfig(this, it) } bind (AppConfig::class)
    single<HttpClient> { provideHttpClient(this, it) }

    // The bind lets callers also resolve this implementation through the OtherDARunningService
    // interface.
    single<OtherDARunningServiceImpl> { provideOtherDARunningService(this, it) } bind(OtherDARunningService::class)
}

internal val desktopAppModule: Module = module {
    // The key mapper depends on the stored product type
    single<KeyStrokeToKeyCodeMapper> {
        // This runs only once, on first resolution, so later changes to the stored product type do
        // not replace the mapper in this container.
        when (
            (get<PersistentConfigDao>().get().productType)
                .getOrDefault()
        ) {
            ProductType.MISC, ProductType.SOLO -> {
                SoloNativeHookKeyMapper()
            }

            else -> {
                // Any product type other than MISC and SOLO, including the value getOrDefault
                // returns, gets this mapper.
                NemoNativeHookKeyMapper()
            }
        }
    }

    single<AppDirs> { AppDirsFactory.getInstance() }

    single<RcuButtonProviderImpl> {
        RcuButtonProviderImpl()
    }

    single<PeerIdProviderImpl> {
        PeerIdProviderImpl(get<StageConfig>())
    }

    single<AuthProviderImpl> { AuthProviderImpl() }
}
