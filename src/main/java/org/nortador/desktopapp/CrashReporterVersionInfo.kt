/*
 * Turns loaded config into a version and environment-name pair, in the same order as the fallback.
 */
package org.nortador.desktopapp

import org.nortador.desktopapp.config.AppConfig

internal object CrashReporterVersionInfo : (AppConfig) -> Pair<String, String> {
    override fun invoke(appConfig: AppConfig): Pair<String, String> {
        return appConfig.appVersion to appConfig.appEnv.name
    }
}
