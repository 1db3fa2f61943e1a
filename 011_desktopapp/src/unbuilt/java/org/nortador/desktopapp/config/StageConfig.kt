/*
 * Holds the current app config and the environment config built from it, each in an atomic
 * reference so readers always see a whole snapshot. On construction it reads the latest app
 * config, then builds the environment config from prefixed environment variables, a fixed local
 * cloud URL and the resource for the chosen environment. The reloader polls at the given interval,
 * and each new app config is stored before the environment config is rebuilt from it.
 */
package org.nortador.desktopapp.config

import com.sksamuel.hoplite.ConfigLoaderBuilder
import com.sksamuel.hoplite.addMapSource
import com.sksamuel.hoplite.addResourceSource
import com.sksamuel.hoplite.sources.EnvironmentVariablesPropertySource
import com.sksamuel.hoplite.watch.ReloadableConfig
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration

const val URL_LOCAL = "ws://localhost:3000"

class StageConfig private constructor(interval: Duration) {
  companion object {
    const val ENV_VARS_PREFIX = "nortador_"
  }

  private val appConfig: AtomicReference<AppConfig> = AtomicReference()
  private val envConfig: AtomicReference<EnvironmentConfig> = AtomicReference()

  private val appConfigReloader = ReloadableConfig<AppConfig>(getAppConfigLoaderBuilder(), AppConfig::class).addInterval(interval)

  init {
    // This must come before loadEnvConfig, which reads applicationConfig.appEnv and would fail on
    // an empty reference.
    appConfig.set(appConfigReloader.getLatest())
    loadEnvConfig()
    // Reload the environment config whenever the app config changes
    appConfigReloader.subscribe {
      appConfig.set(it)
      loadEnvConfig()
    }
  }

  public val applicationConfig: AppConfig
    get() = appConfig.get()

  public val environmentConfig: EnvironmentConfig
    get() = envConfig.get()

  private fun loadEnvConfig() {
    val builder = ConfigLoaderBuilder.default().addPropertySource(
      EnvironmentVariablesPropertySource(
        true,
        true,
        prefix = ENV_VARS_PREFIX,
      ),
    )
    // Only the local environment gets cloudUrl pinned to URL_LOCAL.
    if (applicationConfig.appEnv == AppEnvironment.LOCAL) {
      builder.addMapSource(mapOf("cloudUrl" to URL_LOCAL))
    }
    val configLoader =
      builder
        .addResourceSource(applicationConfig.appEnv.resource)
        .build()
    // A missing or invalid field throws here, so the previous environment config stays in place.
    envConfig.set(configLoader.loadConfigOrThrow<EnvironmentConfig>())
  }

  fun updateEnvironment(appEnvironment: AppEnvironment) {
    // Only sets a JVM property; nothing changes until the reloader next loads the app config.
    System.setProperty("config.override.appEnv", appEnvironment.name)
  }
}
