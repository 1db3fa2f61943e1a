package org.nortador.desktopapp.config

import com.sksamuel.hoplite.ConfigLoader
import com.sksamuel.hoplite.ConfigLoaderBuilder
import com.sksamuel.hoplite.addResourceSource
import com.sksamuel.hoplite.sources.EnvironmentVariablesPropertySource
import org.nortador.desktopapp.config.StageConfig.Companion.ENV_VARS_PREFIX
import org.nortador.sharedui.regionselection.Region

const val APP_CONFIG_RESOURCE = "/application.properties"

/**
 * AppConfig comes from the `config.override.*` system properties, then `nortador_*` environment
 * variables, then the bundled application.properties, in that order of precedence.
 */
fun getAppConfigLoaderBuilder(): ConfigLoader =
    ConfigLoaderBuilder.default()
        .addPropertySource(EnvironmentVariablesPropertySource(true, true, prefix = ENV_VARS_PREFIX))
        .addResourceSource(APP_CONFIG_RESOURCE)
        .build()

/**
 * The environment settings of a region: UK users are served from the EU hosts.
 */
fun getFile(appEnvironment: AppEnvironment, region: Region): String =
    if (region == Region.UK) appEnvironment.resource.replace(".properties", ".eu.properties")
    else appEnvironment.resource
