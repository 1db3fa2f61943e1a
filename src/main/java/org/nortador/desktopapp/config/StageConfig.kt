/*
 * Holds an application config that is reloaded from resources on a fixed interval, plus an
 * environment config derived from it. On each reload the application config is replaced first. The
 * environment config is then rebuilt from three sources: environment variables with the configured
 * prefix, a cloud URL used only in the local environment, and a resource file chosen by
 * environment and region. Both configs sit in atomic references, so a reader always gets a whole
 * config object, never a half-built one.
 */
package org.nortador.desktopapp.config

import com.sksamuel.hoplite.ConfigLoaderBuilder
import com.sksamuel.hoplite.addMapSource
import com.sksamuel.hoplite.addResourceSource
import com.sksamuel.hoplite.sources.EnvironmentVariablesPropertySource
import com.sksamuel.hoplite.watch.ReloadableConfig
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration
import org.nortador.sharedui.regionselection.Region

class StageConfig(
    interval: Duration,
    private val region: Region
) {
    private val appConfig = AtomicReference<AppConfig>()
    private val envConfig = AtomicReference<EnvironmentConfig>()
    private val appConfigReloader = ReloadableConfig(
        getAppConfigLoaderBuilder(),
        AppConfig::class
    ).addInterval(interval)

    init {
        // Must precede loadEnvConfig, which reads applicationConfig; before this set the
        // reference is null.
        appConfig.set(appConfigReloader.getLatest())
        loadEnvConfig()
        // The subscriber runs on every reload. It sets appConfig before calling loadEnvConfig, so
        // the rebuild reads the new appEnv.
        appConfigReloader.subscribe {
            appConfig.set(it)
            loadEnvConfig()
        }
    }

    val applicationConfig: AppConfig
        get() = appConfig.get()

    val environmentConfig: EnvironmentConfig
        get() = envConfig.get()

    private fun loadEnvConfig() {
        val builder = ConfigLoaderBuilder.default()
            .addPropertySource(
                EnvironmentVariablesPropertySource(
                    useUnderscoresAsSeparator = true,
                    allowUppercaseNames = true,
                    prefix = ENV_VARS_PREFIX
                )
            )

        if (applicationConfig.appEnv == AppEnvironment.LOCAL) {
            builder.addMapSource(
                mapOf(
                    "cloudUrl" to "ws://localhost:3000"
                )
            )
        }

        // Which resource file is used depends on both the current appEnv and the region fixed at
        // construction.
        val environmentConfigFile = getFile(applicationConfig.appEnv, region)
        val envConfigLoader = builder
            .addResourceSource(environmentConfigFile)
            .build()

        // loadConfigOrThrow throws if the sources cannot produce an EnvironmentConfig. Called from
        // init, that stops construction; on a reload, envConfig keeps its previous value.
        envConfig.set(
            envConfigLoader.loadConfigOrThrow<EnvironmentConfig>()
        )
    }

    fun updateEnvironment(appEnvironment: AppEnvironment) {
        // This method does not reload anything itself. The environment changes only when a later
        // reload reads this system property.
        System.setProperty("config.override.appEnv", appEnvironment.name)
    }

    companion object {
        const val ENV_VARS_PREFIX = "nortador_"
    }
}
